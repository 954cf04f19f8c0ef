/*
 * Keeps at most one live IRC-over-WebSocket chat connection, plus the state it shares with the
 * client thread. connectUsingConfig always tears down the old connection through stop before it
 * builds and publishes a new Connection. Only the instance held in connection may publish lines or
 * status, and callbacks check connection == this. Socket threads and sendMessage add "user: text"
 * lines to the concurrent inbound queue, pump moves them into the bounded recentLines deque, and
 * getRecentLines hands out a copy.
 */
package com.dordevia.abdiksmod.feature.twitch;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Twitch chat of {@code twitchChannel} over IRC on WebSocket. With a saved login token
 * ({@code twitchOAuthToken}) and {@code twitchUsername} it logs in and can send; without one it
 * joins anonymously and only reads. Lines arrive on a socket thread and are queued until
 * {@link #pump()} moves them to the visible list on the client thread.
 */
public class TwitchChatManager {

    /**
     * pump evicts the oldest lines first, so the 51st line pushes out the first.
     */
    private static final int MAX_LINES = 50;

    private static final ConcurrentLinkedQueue<String> inbound = new ConcurrentLinkedQueue<>();
    private static final Deque<String> recentLines = new ArrayDeque<>();
    /**
     * Volatile so that socket threads see a replacement at once when they make their connection ==
     * this checks.
     */
    private static volatile Connection connection;
    private static volatile String status = "Not connected";

    /** (Re)connects with the channel, username and token saved in the config. */
    public static void connectUsingConfig() {
        // Closing first makes the old socket's late callbacks fail the connection == this checks,
        // so they cannot overwrite status or add lines.
        stop();
        AbdiksConfig cfg = AbdiksConfig.get();
        // login trims the name, drops one leading @ or #, and lower-cases it, so "#SomeChannel "
        // becomes "somechannel".
        String channel = TwitchModerationClient.login(cfg.twitchChannel);
        if (channel.isEmpty()) {
            status = "No channel set";
            return;
        }
        String token = TwitchModerationClient.token();
        String user = TwitchModerationClient.login(cfg.twitchUsername);
        // Both a token and a username are needed; if either is blank, the connection falls back to
        // a read-only anonymous nick.
        boolean login = !token.isEmpty() && !user.isEmpty();
        // Twitch lets "justinfan" nicks without a password read chat but never send.
        Connection c = new Connection(channel, login ? user : "justinfan" + ThreadLocalRandom.current().nextInt(10000, 100000),
                login ? token : null);
        // Published before open() so that the 001 reply and the first lines pass the connection ==
        // this checks.
        connection = c;
        status = "Connecting to #" + channel + "...";
        c.open();
    }

    public static void stop() {
        Connection c = connection;
        // The field is cleared before close() so that callbacks from the closing socket already
        // count as stale.
        connection = null;
        if (c != null) c.close();
        // Drops lines from the old connection that pump has not moved yet.
        inbound.clear();
        recentLines.clear();
        status = "Not connected";
    }

    /** Moves lines received since the last call into the visible list; client thread only. */
    public static void pump() {
        String line;
        while ((line = inbound.poll()) != null) {
            recentLines.addLast(line);
            while (recentLines.size() > MAX_LINES) recentLines.removeFirst();
        }
    }

    /** Sends a chat message; false when not connected or connected without a login. */
    public static boolean sendMessage(String text) {
        Connection c = connection;
        // loggedIn turns true only on the server's 001 welcome with a token, so sends before that
        // welcome or on a read-only link return false.
        if (c == null || !c.loggedIn) return false;
        // Line breaks would end the IRC line and start another command.
        String clean = text.replace('\r', ' ').replace('\n', ' ');
        c.send("PRIVMSG #" + c.channel + " :" + clean);
        // Twitch does not echo one's own messages back, so they are added here.
        inbound.add(c.nick + ": " + clean);
        return true;
    }

    /** The visible chat lines, oldest first, as "user: message". */
    public static List<String> getRecentLines() {
        return List.copyOf(recentLines);
    }

    public static String getStatusText() {
        return status;
    }

    private static final class Connection implements WebSocket.Listener {
        /**
         * The system property abdiksmod.twitch.chat.url overrides this; the default is Twitch's
         * chat WebSocket endpoint.
         */
        private static final String CHAT_URL = System.getProperty("abdiksmod.twitch.chat.url", "wss://irc-ws.chat.twitch.tv:443");

        final String channel;
        final String nick;
        private final String token;
        volatile boolean loggedIn;
        /**
         * Set only by close(); it stops a late 001 from marking a closed connection as logged in
         * and suppresses the disconnect status.
         */
        private volatile boolean closed;
        private CompletableFuture<WebSocket> socket;
        /**
         * Tail of the send queue: each send composes onto it, so a text frame starts only after
         * the previous frame's future completes.
         */
        private CompletableFuture<WebSocket> sendChain;
        /**
         * Collects text fragments until one arrives with last == true.
         */
        private final StringBuilder buffer = new StringBuilder();

        Connection(String channel, String nick, String token) {
            this.channel = channel;
            this.nick = nick;
            this.token = token;
        }

        void open() {
            socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(CHAT_URL), this);
            sendChain = socket;
            // Reports only a failed handshake; the sends queued below compose on that same future
            // and never run.
            socket.exceptionally(ex -> {
                setStatus("Chat connect failed: " + TwitchModerationClient.errorText(ex));
                return null;
            });
            // sendChain keeps PASS, NICK and JOIN in this order, so the token reaches the server
            // before the nick it authenticates.
            if (token != null) send("PASS oauth:" + token);
            send("NICK " + nick);
            send("JOIN #" + channel);
        }

        /** Queues one IRC line; sends run one after another as the socket allows. */
        synchronized void send(String line) {
            // Synchronized because sendMessage on the client thread and PONG replies on socket
            // threads both append; otherwise two appends could branch from the same tail and send
            // at the same time.
            sendChain = sendChain.thenCompose(ws -> ws.sendText(line + "\r\n", true));
        }

        void close() {
            closed = true;
            loggedIn = false;
            // The close frame goes out only once the handshake has completed; if the handshake
            // failed, this step is skipped.
            socket.thenAccept(ws -> ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye"));
        }

        private void setStatus(String text) {
            // A replaced or stopped connection leaves the shared status alone.
            if (connection == this) status = text;
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            buffer.append(data);
            if (last) {
                String all = buffer.toString();
                buffer.setLength(0);
                // One message can carry several IRC lines; "PING :x\r\n:a!a@a PRIVMSG #c :hi\r\n"
                // splits into two, and empty pieces are skipped.
                for (String line : all.split("\r?\n")) {
                    if (!line.isEmpty()) handleLine(line);
                }
            }
            // Without this request the listener would receive no further messages.
            ws.request(1);
            return null;
        }

        private void handleLine(String line) {
            // Message tags ("@key=value;... ") are not used.
            if (line.startsWith("@")) line = line.substring(line.indexOf(' ') + 1);
            if (line.startsWith("PING")) {
                // Echoes the server's argument back, so "PING :tmi.twitch.tv" becomes "PONG
                // :tmi.twitch.tv".
                send("PONG" + line.substring(4));
                return;
            }
            String prefix = "";
            if (line.startsWith(":")) {
                int sp = line.indexOf(' ');
                // A prefix with no space after it leaves no command, so the line is dropped.
                if (sp < 0) return;
                prefix = line.substring(1, sp);
                line = line.substring(sp + 1);
            }
            // Splits into at most three parts, so "PRIVMSG #chan :hello there" gives [PRIVMSG,
            // #chan, :hello there].
            String[] parts = line.split(" ", 3);
            switch (parts[0]) {
                case "001" -> {
                    // Without a token this is the anonymous session, so loggedIn stays false.
                    loggedIn = token != null && !closed;
                    setStatus((loggedIn ? "Connected to #" : "Connected read-only to #") + channel);
                }
                case "NOTICE" -> {
                    if (line.contains("Login authentication failed") || line.contains("Improperly formatted auth")) {
                        loggedIn = false;
                        setStatus("Twitch login failed");
                    }
                }
                case "PRIVMSG" -> {
                    int textAt = parts.length > 2 ? parts[2].indexOf(':') : -1;
                    // A missing ':', a different channel or a replaced connection drops the line.
                    if (textAt < 0 || !parts[1].equalsIgnoreCase("#" + channel) || connection != this) return;
                    int bang = prefix.indexOf('!');
                    inbound.add((bang > 0 ? prefix.substring(0, bang) : prefix) + ": " + parts[2].substring(textAt + 1));
                }
                default -> {}
            }
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            loggedIn = false;
            // A login-failure status is kept instead of being replaced by the disconnect that
            // follows it; a close started by close() reports nothing.
            if (!closed && !status.equals("Twitch login failed")) setStatus("Chat disconnected" + (reason.isEmpty() ? "" : ": " + reason));
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            loggedIn = false;
            setStatus("Chat error: " + TwitchModerationClient.errorText(error));
        }
    }
}
