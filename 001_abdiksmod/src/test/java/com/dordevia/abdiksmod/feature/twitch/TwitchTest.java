/*
 * Exercises the Twitch chat, moderation, EventSub alert and viewer-count code against the
 * JVM-shared TwitchStandIn, whose tokens and users are registered once in startStandIn. Each test
 * starts from config logged in as "streamer" on channel "Streamer" with moderation on, and stops
 * both managers afterwards, so a connection left by one test never serves the next. Chat is
 * checked from both ends: a raw WebSocket client logged in as "viewer" sees what the manager
 * sends, and what it sends reaches the manager's lines only through pump. The EventSub test
 * reaches into TwitchEventSubClient by reflection to connect it to a local server and to watch
 * which socket is current.
 */
package com.dordevia.abdiksmod.feature.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.AbdiksModClient;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.twitch.TwitchStandIn;

class TwitchTest {
    /** The test thread is the client thread (the first to touch Minecraft). */
    private static final Minecraft mc = Minecraft.getInstance();
    /**
     * Shared by every test; addUser is called again later with a known name to look up that user's
     * id, so users registered here stay valid for the whole class.
     */
    private static TwitchStandIn twitch;
    private final AbdiksConfig cfg = AbdiksConfig.get();

    @BeforeAll
    static void startStandIn() throws Exception {
        twitch = TwitchStandIn.shared();
        // "tok-viewer" belongs to the user "viewer", which lets the login test pair it with the
        // username "streamer" and get a failed login.
        twitch.addToken("tok-streamer", "streamer");
        twitch.addToken("tok-viewer", "viewer");
        twitch.addUser("baduser");
    }

    @BeforeEach
    void loggedInAsStreamer() {
        cfg.twitchChatEnabled = true;
        // The channel is given in mixed case, yet the status texts and IRC lines the tests expect
        // all use "#streamer".
        cfg.twitchChannel = "Streamer";
        cfg.twitchUsername = "streamer";
        cfg.twitchOAuthToken = "oauth:tok-streamer";
        cfg.twitchClientId = "standin-client";
        cfg.twitchModerationEnabled = true;
    }

    @AfterEach
    void disconnect() {
        // Both managers are stopped after every test, including tests that never connected them,
        // so no connection or alert subscription carries over.
        TwitchChatManager.stop();
        TwitchAlertManager.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, then asserts once more, so a condition that
        // turns true during the last sleep still passes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean(), "condition not met within 5 s");
    }

    /** A second chat client of the channel, logged in as "viewer", collecting what it receives. */
    private static WebSocket viewer(LinkedBlockingQueue<String> received) throws Exception {
        // An HttpClient WebSocket hands over text only as far as request allows; the default
        // onOpen requests one message and each onText requests the next, so without w.request(1)
        // the viewer would stop after its first frame. Each frame is trimmed so the trailing CRLF
        // does not spoil exact comparisons, and returning null lets the data be released at once.
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(twitch.chatUrl()), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                received.add(data.toString().trim());
                w.request(1);
                return null;
            }
        }).get(5, TimeUnit.SECONDS);
        // PASS, NICK and JOIN go out as one frame, each line ended by CRLF as IRC requires.
        ws.sendText("PASS oauth:tok-viewer\r\nNICK viewer\r\nJOIN #streamer\r\n", true).get(5, TimeUnit.SECONDS);
        String line;
        // Welcome and other lines are skipped until the JOIN echo arrives, so the viewer is in the
        // channel before the test sends anything; a 5 s poll with nothing left returns null and
        // fails assertNotNull.
        do line = received.poll(5, TimeUnit.SECONDS); while (line != null && !line.contains("JOIN #streamer"));
        assertNotNull(line);
        return ws;
    }

    /** A command typed as {@code /<command>}, handled the way ClientCommandMixin hands it over; returns the chat reply. */
    private static String typed(String command) {
        // The command must be claimed; its reply is read as the newest line of the chat's recent
        // list, since the handler answers there rather than returning text.
        assertTrue(AbdiksModClient.handleTwitchCommand(command));
        List<Component> chat = mc.gui.hud.getChat().recent();
        return chat.get(chat.size() - 1).getString();
    }

    @Test
    void twitchCommandReachesTheOtherClientAndItsLinesShowAfterPump() throws Exception {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket other = viewer(received);
        TwitchChatManager.connectUsingConfig();
        // connectUsingConfig returns before the login completes, so the status text is polled
        // until it reads connected.
        waitFor(() -> TwitchChatManager.getStatusText().equals("Connected to #streamer"));

        assertEquals("[Twitch] Sent: hello", typed("twitch hello"));
        // The other client receives the streamer's message with the full nick!user@host prefix,
        // which shows it went out over the streamer's login.
        assertEquals(":streamer!streamer@streamer.tmi.twitch.tv PRIVMSG #streamer :hello", received.poll(5, TimeUnit.SECONDS));

        other.sendText("PRIVMSG #streamer :hi there", true);
        // Lines from the socket are only queued; they reach getRecentLines when pump runs on this
        // thread, so pump is called inside the poll. The two lines are the streamer's own message
        // and the viewer's reply, in that order, as "name: text".
        waitFor(() -> {
            TwitchChatManager.pump();
            return TwitchChatManager.getRecentLines().size() == 2;
        });
        assertEquals(List.of("streamer: hello", "viewer: hi there"), TwitchChatManager.getRecentLines());
        other.abort();
    }

    @Test
    void sendingNeedsAConnectionAndAWorkingLogin() throws Exception {
        // With no connection both commands are still claimed: a message is refused with a chat
        // reply, and a bare "twitch" yields the usage text.
        assertEquals("[Twitch] Not connected/logged in - message not sent.", typed("twitch hello"));
        assertEquals("[Twitch] Usage: /twitch <message>", typed("twitch"));

        // An empty token connects anonymously and read-only, so sending is refused even though the
        // channel is joined.
        cfg.twitchOAuthToken = "";
        TwitchChatManager.connectUsingConfig();
        waitFor(() -> TwitchChatManager.getStatusText().equals("Connected read-only to #streamer"));
        assertFalse(TwitchChatManager.sendMessage("hello"));

        // A token of the user "viewer" while the username is "streamer" makes the login fail, and
        // sending stays refused.
        cfg.twitchOAuthToken = "tok-viewer";
        TwitchChatManager.connectUsingConfig();
        waitFor(() -> TwitchChatManager.getStatusText().equals("Twitch login failed"));
        assertFalse(TwitchChatManager.sendMessage("hello"));

        cfg.twitchChannel = " ";
        // A blank channel is refused before anything connects, so the status is checked at once
        // without waiting.
        TwitchChatManager.connectUsingConfig();
        assertEquals("No channel set", TwitchChatManager.getStatusText());
    }

    @Test
    void timeoutThroughTheParserReachesHelixWithTheResolvedIds() throws Exception {
        LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
        // "@BadUser" resolves to the login "baduser", 30 is the duration in seconds and the rest
        // of the words form the reason; the reply arrives only after the service answers, hence
        // the timed poll.
        assertTrue(TwitchCommandParser.tryHandle("/timeout @BadUser 30 spamming links", replies::add));
        assertEquals("Timed out baduser for 30s.", replies.poll(5, TimeUnit.SECONDS));

        // The ban is looked up at the service by the broadcaster's and the user's ids and must
        // carry the duration and reason the parser sent.
        JsonObject ban = twitch.ban(twitch.addUser("streamer"), twitch.addUser("baduser"));
        assertEquals(30, ban.get("duration").getAsInt());
        assertEquals("spamming links", ban.get("reason").getAsString());

        assertTrue(TwitchCommandParser.tryHandle("/unban baduser", replies::add));
        assertEquals("Unbanned baduser.", replies.poll(5, TimeUnit.SECONDS));
        // After the unban the service holds no ban for the pair, so ban returns null.
        assertNull(twitch.ban(twitch.addUser("streamer"), twitch.addUser("baduser")));
    }

    @Test
    void parserClaimsOnlyModerationCommandsAndReportsFailures() throws Exception {
        LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
        // Text that is not a slash command is left for other handlers: false, and no reply.
        assertFalse(TwitchCommandParser.tryHandle("ban this song please", replies::add));
        // Usage and range errors are answered synchronously, before any request, so a plain poll
        // without waiting finds them; 9999999 lies above the 1209600-second maximum.
        assertTrue(TwitchCommandParser.tryHandle("/timeout", replies::add));
        assertEquals("Usage: /timeout <user> [seconds] [reason]", replies.poll());
        assertTrue(TwitchCommandParser.tryHandle("/timeout baduser 9999999", replies::add));
        assertEquals("Time-out must be 1 to 1209600 seconds.", replies.poll());

        // Failures come back asynchronously behind "Failed: ": an unknown login fails while its id
        // is looked up, and an untimeout of a user with no ban carries the HTTP status and the
        // service's message.
        assertTrue(TwitchCommandParser.tryHandle("/ban nobody", replies::add));
        assertEquals("Failed: unknown Twitch user nobody", replies.poll(5, TimeUnit.SECONDS));
        assertTrue(TwitchCommandParser.tryHandle("/untimeout baduser", replies::add));
        assertEquals("Failed: HTTP 400: The user specified in the user_id field is not banned.", replies.poll(5, TimeUnit.SECONDS));

        cfg.twitchOAuthToken = "";
        // With an empty token the command is still claimed, and the reply asking for a login comes
        // at once.
        assertTrue(TwitchCommandParser.tryHandle("/ban baduser", replies::add));
        assertEquals("Not logged in - log in under Twitch Account Settings.", replies.poll());

        cfg.twitchModerationEnabled = false;
        // With moderation off the parser claims nothing and sends no reply, so the command passes
        // on unhandled.
        assertFalse(TwitchCommandParser.tryHandle("/ban baduser", replies::add));
        assertTrue(replies.isEmpty());
    }

    @Test
    void followAndRaidNotificationsBecomeAlertLines() throws Exception {
        String id = twitch.addUser("streamer");
        // Status changes come through a queue that only pump drains, so pump runs inside the poll
        // until the subscription reports ready.
        TwitchAlertManager.connect(id);
        waitFor(() -> {
            TwitchAlertManager.pump();
            return TwitchAlertManager.getStatusText().equals("Subscribed to sub/follow events");
        });

        JsonObject follow = new JsonObject();
        follow.addProperty("broadcaster_user_id", id);
        follow.addProperty("user_name", "Alice");
        // The follow names this broadcaster in broadcaster_user_id, and notify must report one
        // delivery for it.
        assertEquals(1, twitch.notify("channel.follow", follow));
        JsonObject raid = new JsonObject();
        // A raid names the receiving channel in to_broadcaster_user_id, which here is this
        // broadcaster's id.
        raid.addProperty("to_broadcaster_user_id", id);
        raid.addProperty("from_broadcaster_user_name", "Bob");
        raid.addProperty("viewers", 5);
        assertEquals(1, twitch.notify("channel.raid", raid));

        waitFor(() -> {
            TwitchAlertManager.pump();
            return TwitchAlertManager.getVisibleAlerts().size() == 2;
        });
        // Alerts keep the order of the events and are built from user_name, and from
        // from_broadcaster_user_name with the viewer count.
        assertEquals(List.of("Alice followed!", "Bob raided with 5 viewers!"), TwitchAlertManager.getVisibleAlerts());
    }

    /** The client's current EventSub socket. */
    private static Object socketOf(TwitchEventSubClient client) {
        // The private webSocket field is read by reflection; any reflective failure becomes an
        // AssertionError, so the test fails instead of going on with no socket.
        try {
            Field field = TwitchEventSubClient.class.getDeclaredField("webSocket");
            field.setAccessible(true);
            return field.get(client);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An EventSub endpoint of the test's own tells its socket to reconnect to a second one, then
     * closes it: that opens no session at the stand-in (the default endpoint). A reset of the second
     * socket (a network drop, no close frame) does.
     */
    @Test
    void aReplacedSocketClosesQuietlyAndADroppedOneReconnects() throws Exception {
        // onOpen runs on the server's thread while the test thread reads the list, hence a
        // thread-safe list.
        List<org.java_websocket.WebSocket> opened = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port on loopback; getPort is polled below until the
        // server has bound it.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            @Override public void onOpen(org.java_websocket.WebSocket conn, ClientHandshake handshake) { opened.add(conn); }
            @Override public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) {}
            @Override public void onMessage(org.java_websocket.WebSocket conn, String message) {}
            @Override public void onError(org.java_websocket.WebSocket conn, Exception ex) {}
            @Override public void onStart() {}
        };
        server.start();
        waitFor(() -> server.getPort() > 0);
        // The client is built without connecting; its private connect(String) is then invoked by
        // reflection so that its first socket goes to the local server and not to the default
        // endpoint.
        TwitchEventSubClient client = new TwitchEventSubClient(twitch.addUser("streamer"));
        // Only a session opened at the default endpoint, which is TwitchStandIn, puts this status
        // into the client's event queue.
        BooleanSupplier sessionAtStandIn = () -> client.getEventQueue().stream()
                .anyMatch(e -> "EventSub session ready - subscribing...".equals(e.statusText));
        try {
            Method connect = TwitchEventSubClient.class.getDeclaredMethod("connect", String.class);
            connect.setAccessible(true);
            connect.invoke(client, "ws://127.0.0.1:" + server.getPort() + "/");
            waitFor(() -> opened.size() == 1 && socketOf(client) != null);
            Object first = socketOf(client);
            // A session_reconnect whose reconnect_url points back at the same server under /again
            // makes the client open a second socket; the wait ends when that socket has replaced
            // the first as current.
            opened.get(0).send("{\"metadata\":{\"message_type\":\"session_reconnect\"},\"payload\":{\"session\":"
                    + "{\"reconnect_url\":\"ws://127.0.0.1:" + server.getPort() + "/again\"}}}");
            waitFor(() -> opened.size() == 2 && socketOf(client) != first);
            // Closing the replaced socket from the server side must only report "EventSub closed:
            // " with an empty reason; the 500 ms sleep gives a wrong reconnect time to show up
            // before the check that none happened.
            opened.get(0).close();
            waitFor(() -> client.getEventQueue().stream().anyMatch(e -> "EventSub closed: ".equals(e.statusText)));
            Thread.sleep(500);
            assertFalse(sessionAtStandIn.getAsBoolean());

            // A reset, as when the network drops. The server's selector closes the socket when it
            // next wakes, which a connection makes it do.
            SocketChannel second = (SocketChannel) ((WebSocketImpl) opened.get(1)).getChannel();
            // With SO_LINGER 0, close sends a TCP reset instead of an orderly shutdown, so the
            // client sees its current socket drop without a close frame.
            second.setOption(StandardSocketOptions.SO_LINGER, 0);
            second.close();
            new Socket(InetAddress.getLoopbackAddress(), server.getPort()).close();
            // Losing the current socket this way must make the client reconnect, which it does at
            // the default endpoint, where the session becomes ready.
            waitFor(sessionAtStandIn);
        } finally {
            // The finally block stops the client and the server even when an assertion fails; the
            // server gets up to 1000 ms to close.
            client.stop();
            server.stop(1000);
        }
    }

    @Test
    void rejectedSubscriptionsShowAsStatus() throws Exception {
        // A client id the service does not accept for the streamer's token makes the first
        // subscription, channel.follow, fail with HTTP 401, and that failure is shown as the
        // status.
        cfg.twitchClientId = "someone-else";
        TwitchAlertManager.connect(twitch.addUser("streamer"));
        waitFor(() -> {
            TwitchAlertManager.pump();
            return TwitchAlertManager.getStatusText().startsWith("Subscribe failed: channel.follow HTTP 401");
        });
    }

    @Test
    void viewerCountIsPolledOncePerIntervalAndABlankChannelIsSkipped() throws Exception {
        // The blank channel here comes before the request count is taken, while the one at the end
        // is checked against that count.
        TwitchViewerCountPoller.pollIfDue("");
        twitch.setLive("streamer", 42);
        // Only requests made after this point are compared, since the request log is shared by all
        // tests.
        int before = twitch.requests().size();

        // Five calls in a row make a single request, because polling is due only once per
        // interval; the channel goes out lowercased in user_login.
        for (int i = 0; i < 5; i++) TwitchViewerCountPoller.pollIfDue("Streamer");
        waitFor(() -> TwitchViewerCountPoller.getViewerCount() == 42);
        assertEquals(List.of("GET /streams?user_login=streamer"), twitch.requests().subList(before, twitch.requests().size()));

        // A whitespace-only channel makes no request, and the count reads -1 instead of keeping
        // the earlier 42.
        TwitchViewerCountPoller.pollIfDue(" ");
        assertEquals(-1, TwitchViewerCountPoller.getViewerCount());
        assertEquals(before + 1, twitch.requests().size());
    }
}
