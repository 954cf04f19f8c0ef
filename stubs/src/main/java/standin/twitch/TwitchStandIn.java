// Stand-in for Twitch (IRC chat over WebSocket, EventSub WebSocket, Helix API): loopback only, answers from the data it holds.
package standin.twitch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One loopback server pair: HTTP for Helix under {@code /helix}, WebSocket for chat ({@code /chat},
 * IRC lines relayed among the clients that joined a channel) and EventSub ({@code /eventsub},
 * welcome on connect, then the notifications {@link #notify} is asked for). It holds users,
 * tokens, live streams, bans and subscriptions, and logs every Helix request.
 */
public final class TwitchStandIn {

    private record Subscription(String id, String type, String version, String sessionId, JsonObject condition) {}

    private static TwitchStandIn shared;

    private final String clientId;
    private final HttpServer http;
    private final Sockets sockets;
    private final Map<String, String> userIds = new ConcurrentHashMap<>();      // login -> id
    private final Map<String, String> tokens = new ConcurrentHashMap<>();       // token -> login
    private final Map<String, Integer> live = new ConcurrentHashMap<>();        // login -> viewers
    private final Map<String, JsonObject> bans = new ConcurrentHashMap<>();     // broadcaster/user -> ban
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final Map<String, WebSocket> sessions = new ConcurrentHashMap<>();  // EventSub session id -> socket
    private final List<String> requests = new ArrayList<>();

    private TwitchStandIn(String clientId) throws IOException {
        this.clientId = clientId;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/helix/", this::helix);
        http.start();
        sockets = new Sockets();
        sockets.start();
        try {
            if (!sockets.started.await(10, TimeUnit.SECONDS)) throw new IOException("WebSocket server did not start");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Starts a new stand-in that accepts Helix calls carrying {@code clientId}. */
    public static TwitchStandIn start(String clientId) throws IOException {
        return new TwitchStandIn(clientId);
    }

    /**
     * One stand-in for the whole JVM (client id "standin-client"), with the mod's
     * {@code abdiksmod.twitch.*.url} properties pointed at it. Call it before the mod's Twitch
     * classes are first used, since they read the properties once.
     */
    public static synchronized TwitchStandIn shared() throws IOException {
        if (shared == null) {
            shared = start("standin-client");
            System.setProperty("abdiksmod.twitch.helix.url", shared.helixUrl());
            System.setProperty("abdiksmod.twitch.chat.url", shared.chatUrl());
            System.setProperty("abdiksmod.twitch.eventsub.url", shared.eventSubUrl());
        }
        return shared;
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        sockets.stop(1000);
    }

    public String helixUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/helix"; }
    public String chatUrl() { return "ws://127.0.0.1:" + sockets.getPort() + "/chat"; }
    public String eventSubUrl() { return "ws://127.0.0.1:" + sockets.getPort() + "/eventsub"; }

    /** Registers a Twitch account (once) and returns its user id. */
    public String addUser(String login) {
        return userIds.computeIfAbsent(login.toLowerCase(), l -> String.valueOf(1000 + userIds.size()));
    }

    /** Issues a user access token for an account. */
    public void addToken(String token, String login) {
        addUser(login);
        tokens.put(token, login.toLowerCase());
    }

    /** Marks the channel live with this many viewers, or offline when {@code viewers} is negative. */
    public void setLive(String login, int viewers) {
        if (viewers < 0) live.remove(login.toLowerCase()); else live.put(login.toLowerCase(), viewers);
    }

    /** The current ban of a user in a channel (user_id, duration or null, reason), null when none. */
    public JsonObject ban(String broadcasterId, String userId) {
        return bans.get(broadcasterId + "/" + userId);
    }

    /** Each Helix request so far as "METHOD /path?query". */
    public synchronized List<String> requests() { return List.copyOf(requests); }

    /**
     * Sends a notification of {@code type} with {@code event} to every session subscribed to that
     * type for the broadcaster the event names; returns how many were sent.
     */
    public synchronized int notify(String type, JsonObject event) {
        int sent = 0;
        for (Subscription s : subscriptions) {
            if (!s.type.equals(type) || !s.condition.entrySet().stream().allMatch(c -> !event.has(c.getKey())
                    || event.get(c.getKey()).equals(c.getValue()))) continue;
            JsonObject sub = new JsonObject();
            sub.addProperty("id", s.id);
            sub.addProperty("type", s.type);
            sub.addProperty("version", s.version);
            sub.addProperty("status", "enabled");
            sub.add("condition", s.condition);
            JsonObject payload = new JsonObject();
            payload.add("subscription", sub);
            payload.add("event", event);
            WebSocket ws = sessions.get(s.sessionId);
            if (ws != null && ws.isOpen()) {
                ws.send(message("notification", payload).toString());
                sent++;
            }
        }
        return sent;
    }

    private static JsonObject message(String type, JsonObject payload) {
        JsonObject meta = new JsonObject();
        meta.addProperty("message_id", UUID.randomUUID().toString());
        meta.addProperty("message_type", type);
        meta.addProperty("message_timestamp", Instant.now().toString());
        JsonObject msg = new JsonObject();
        msg.add("metadata", meta);
        msg.add("payload", payload);
        return msg;
    }

    // ---- Helix ----

    private void helix(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/helix".length());
        String method = ex.getRequestMethod();
        Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
        synchronized (this) {
            requests.add(method + " " + path + (q.isEmpty() ? "" : "?" + ex.getRequestURI().getRawQuery()));
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String tokenLogin = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (tokenLogin == null || !clientId.equals(ex.getRequestHeaders().getFirst("Client-Id"))) {
            reply(ex, 401, "Invalid OAuth token");
            return;
        }
        JsonObject body = new JsonObject();
        JsonArray data = new JsonArray();
        body.add("data", data);
        switch (method + " " + path) {
            case "GET /users" -> {
                // With no login parameter this stub returns an empty data array, whereas Helix Get
                // Users then returns the token's own user; rows carry only id, login and
                // display_name, the last echoing the query's spelling.
                for (String login : q.getOrDefault("login", List.of())) {
                    String id = userIds.get(login.toLowerCase());
                    if (id == null) continue;
                    JsonObject u = new JsonObject();
                    u.addProperty("id", id);
                    u.addProperty("login", login.toLowerCase());
                    u.addProperty("display_name", login);
                    data.add(u);
                }
            }
            case "GET /streams" -> {
                for (String login : q.getOrDefault("user_login", List.of())) {
                    Integer viewers = live.get(login.toLowerCase());
                    if (viewers == null) continue;
                    // Rows hold only user_login, type and viewer_count, fewer fields than Helix
                    // gives, and a request naming no user_login returns nothing here instead of
                    // the live streams Helix lists.
                    JsonObject s = new JsonObject();
                    s.addProperty("user_login", login.toLowerCase());
                    s.addProperty("type", "live");
                    s.addProperty("viewer_count", viewers);
                    data.add(s);
                }
            }
            case "POST /moderation/bans" -> {
                String broadcaster = first(q, "broadcaster_id");
                // The only permission check is that moderator_id matches the token's user; unlike
                // Helix, this stub ignores token scopes and never checks that the user moderates
                // the broadcaster's channel.
                if (!userIds.get(tokenLogin).equals(first(q, "moderator_id"))) {
                    reply(ex, 403, "The ID in moderator_id must match the user ID found in the request's OAuth token.");
                    return;
                }
                JsonObject ban = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("data");
                String user = ban.has("user_id") ? ban.get("user_id").getAsString() : "";
                if (!userIds.containsValue(broadcaster) || !userIds.containsValue(user)) {
                    reply(ex, 400, "The user specified in the user_id field does not exist.");
                    return;
                }
                if (ban.has("duration") && (ban.get("duration").getAsInt() < 1 || ban.get("duration").getAsInt() > 1_209_600)) {
                    reply(ex, 400, "The value in the duration field is not valid.");
                    return;
                }
                // A repeated ban silently replaces the earlier one, where Helix answers 400 for a
                // user already banned; the returned row also lacks the moderator_id, created_at
                // and end_time fields Helix includes.
                bans.put(broadcaster + "/" + user, ban);
                JsonObject row = new JsonObject();
                row.addProperty("broadcaster_id", broadcaster);
                row.addProperty("user_id", user);
                data.add(row);
            }
            case "DELETE /moderation/bans" -> {
                if (!userIds.get(tokenLogin).equals(first(q, "moderator_id"))) {
                    reply(ex, 403, "The ID in moderator_id must match the user ID found in the request's OAuth token.");
                    return;
                }
                if (bans.remove(first(q, "broadcaster_id") + "/" + first(q, "user_id")) == null) {
                    reply(ex, 400, "The user specified in the user_id field is not banned.");
                    return;
                }
                ex.sendResponseHeaders(204, -1);
                ex.close();
                return;
            }
            case "POST /eventsub/subscriptions" -> {
                JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                String session = req.getAsJsonObject("transport").get("session_id").getAsString();
                if (!sessions.containsKey(session)) {
                    reply(ex, 400, "websocket transport session does not exist or has already disconnected");
                    return;
                }
                // Any type, version and condition is accepted and duplicates are stored again,
                // whereas Helix rejects unknown types with 400 and an existing subscription with
                // 409; the reply also omits fields Helix sends, such as condition, transport and
                // cost totals.
                Subscription s = new Subscription(UUID.randomUUID().toString(), req.get("type").getAsString(),
                        req.get("version").getAsString(), session, req.getAsJsonObject("condition"));
                synchronized (this) {
                    subscriptions.add(s);
                }
                JsonObject row = new JsonObject();
                row.addProperty("id", s.id);
                row.addProperty("status", "enabled");
                row.addProperty("type", s.type);
                data.add(row);
                send(ex, 202, body);
                return;
            }
            default -> {
                reply(ex, 404, "Not Found");
                return;
            }
        }
        send(ex, 200, body);
    }

    private static String first(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return q;
    }

    private static void reply(HttpExchange ex, int status, String message) throws IOException {
        // Helix error bodies also carry an error field with the status text, which these replies
        // leave out.
        JsonObject err = new JsonObject();
        err.addProperty("status", status);
        err.addProperty("message", message);
        send(ex, status, err);
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // ---- chat and EventSub sockets ----

    /** Per chat connection: login state and joined channels. */
    private static final class ChatClient {
        String pass;
        String nick;
        boolean canSend;
        final Set<String> channels = ConcurrentHashMap.newKeySet();
    }

    private final class Sockets extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Sockets() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (handshake.getResourceDescriptor().startsWith("/eventsub")) {
                String id = UUID.randomUUID().toString();
                conn.setAttachment(id);
                sessions.put(id, conn);
                JsonObject session = new JsonObject();
                session.addProperty("id", id);
                session.addProperty("status", "connected");
                // The welcome announces a ten-second keepalive, but this stub never sends
                // session_keepalive messages, unlike EventSub, which sends one whenever no other
                // message went out within that time.
                session.addProperty("keepalive_timeout_seconds", 10);
                session.addProperty("connected_at", Instant.now().toString());
                JsonObject payload = new JsonObject();
                payload.add("session", session);
                conn.send(message("session_welcome", payload).toString());
            } else if (handshake.getResourceDescriptor().startsWith("/chat")) {
                conn.setAttachment(new ChatClient());
            } else {
                conn.close(1008, "unknown path");
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            if (conn.getAttachment() instanceof String session) {
                // Twitch drops a session's subscriptions when its socket closes.
                sessions.remove(session);
                synchronized (TwitchStandIn.this) {
                    subscriptions.removeIf(s -> s.sessionId.equals(session));
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            if (!(conn.getAttachment() instanceof ChatClient client)) return;
            for (String line : message.split("\r?\n")) {
                if (!line.isEmpty()) chatLine(conn, client, line);
            }
        }

        private void chatLine(WebSocket conn, ChatClient c, String line) {
            String[] p = line.split(" ", 3);
            switch (p[0]) {
                case "PASS" -> c.pass = p.length > 1 && p[1].startsWith("oauth:") ? p[1].substring(6) : "";
                case "NICK" -> {
                    String nick = p.length > 1 ? p[1].toLowerCase() : "";
                    boolean anonymous = c.pass == null && nick.startsWith("justinfan");
                    if (!anonymous && (c.pass == null || !nick.equals(tokens.get(c.pass)))) {
                        conn.send(":tmi.twitch.tv NOTICE * :Login authentication failed\r\n");
                        conn.close();
                        return;
                    }
                    c.nick = nick;
                    c.canSend = !anonymous;
                    conn.send(":tmi.twitch.tv 001 " + nick + " :Welcome, GLHF!\r\n");
                }
                case "JOIN" -> {
                    if (c.nick == null || p.length < 2) return;
                    c.channels.add(p[1].toLowerCase());
                    // Only the JOIN echo is sent, without the 353 and 366 names replies Twitch
                    // adds after it.
                    conn.send(":" + c.nick + "!" + c.nick + "@" + c.nick + ".tmi.twitch.tv JOIN " + p[1].toLowerCase() + "\r\n");
                }
                case "PART" -> c.channels.remove(p.length > 1 ? p[1].toLowerCase() : "");
                case "PING" -> conn.send("PONG :tmi.twitch.tv\r\n");
                case "PRIVMSG" -> {
                    if (!c.canSend || p.length < 3 || !p[2].startsWith(":")) return;
                    String channel = p[1].toLowerCase();
                    String out = ":" + c.nick + "!" + c.nick + "@" + c.nick + ".tmi.twitch.tv PRIVMSG " + channel + " " + p[2] + "\r\n";
                    for (WebSocket other : getConnections()) {
                        if (other != conn && other.getAttachment() instanceof ChatClient oc && oc.channels.contains(channel)) other.send(out);
                    }
                }
                // CAP requests land here unanswered, while Twitch acknowledges them with a CAP *
                // ACK line, so a client waiting for that line never gets it and relayed messages
                // carry no tags.
                default -> {}
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            started.countDown();
        }
    }
}
