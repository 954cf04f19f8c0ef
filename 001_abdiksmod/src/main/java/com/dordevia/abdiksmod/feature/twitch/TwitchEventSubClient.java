package com.dordevia.abdiksmod.feature.twitch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connects to Twitch's EventSub WebSocket transport and listens for
 * follow, sub, gift-sub, raid, cheer, and channel-point redemption events.
 *
 * The subscriptions themselves are created via
 * {@link TwitchEventSubHelixClient#subscribeAll} once the WebSocket has
 * received its session id.
 *
 * Messages arrive on a background thread, so events are only pushed to a
 * queue, which {@link TwitchAlertManager} drains.
 */
public class TwitchEventSubClient {

    private static final String EVENTSUB_WS_URL = System.getProperty("abdiksmod.twitch.eventsub.url", "wss://eventsub.wss.twitch.tv/ws");
    private static final Gson GSON = new Gson();

    private final String broadcasterUserId;
    private final ConcurrentLinkedQueue<TwitchAlertEvent> outQueue = new ConcurrentLinkedQueue<>();
    /**
     * The flag only ever goes from false to true. Once set, this instance never reconnects, and
     * reconnecting takes a new instance.
     */
    private final AtomicBoolean stopFlag = new AtomicBoolean(false);

    /** The current connection; volatile, as it is set on the HTTP client's thread and read on others. */
    private volatile WebSocket webSocket;
    private String sessionId;
    /** Collects the parts of a text message until the frame marked {@code last} arrives. */
    private final StringBuilder messageBuffer = new StringBuilder();

    public TwitchEventSubClient(String broadcasterUserId) {
        this.broadcasterUserId = broadcasterUserId;
    }

    public ConcurrentLinkedQueue<TwitchAlertEvent> getEventQueue() {
        return outQueue;
    }

    public void start() {
        connect(EVENTSUB_WS_URL);
    }

    public void stop() {
        stopFlag.set(true);
        // The field is assigned only when buildAsync completes, so it can still be null right
        // after start().
        if (webSocket != null) webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "closing");
    }

    private void connect(String url) {
        if (stopFlag.get()) return;
        HttpClient client = HttpClient.newHttpClient();
        client.newWebSocketBuilder()
                .buildAsync(URI.create(url), new Listener())
                .thenAccept(ws -> {
                    webSocket = ws;
                    // A stop() that ran while the connect was pending saw no socket to close.
                    if (stopFlag.get()) ws.sendClose(WebSocket.NORMAL_CLOSURE, "closing");
                })
                .exceptionally(ex -> {
                    outQueue.add(TwitchAlertEvent.status("EventSub connect failed: " + ex.getMessage()));
                    return null;
                });
    }

    private class Listener implements WebSocket.Listener {

        @Override
        public void onOpen(WebSocket webSocket) {
            outQueue.add(TwitchAlertEvent.status("EventSub connected, waiting for session..."));
            // The default onOpen requests the first message. Without it no onText would arrive.
            WebSocket.Listener.super.onOpen(webSocket);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // A text message can arrive in several fragments. They are joined here and parsed only
            // once the last one is in.
            messageBuffer.append(data);
            if (last) {
                String full = messageBuffer.toString();
                messageBuffer.setLength(0);
                handleMessage(full);
            }
            // Each call asks for exactly one more message. Skipping it would stall delivery.
            webSocket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            outQueue.add(TwitchAlertEvent.status("EventSub closed: " + reason));
            // A close of the current socket not caused by stop() reconnects to the default
            // endpoint, which starts a fresh session. A socket replaced after session_reconnect
            // closes without one, since its session lives on in the new socket.
            if (!stopFlag.get() && webSocket == TwitchEventSubClient.this.webSocket) connect(EVENTSUB_WS_URL);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            outQueue.add(TwitchAlertEvent.status("EventSub error: " + error.getMessage()));
            // An error ends the socket without onClose, so it reconnects the same way.
            if (!stopFlag.get() && webSocket == TwitchEventSubClient.this.webSocket) connect(EVENTSUB_WS_URL);
        }
    }

    private void handleMessage(String json) {
        JsonObject root = GSON.fromJson(json, JsonObject.class);
        JsonObject metadata = root.getAsJsonObject("metadata");
        // message_type decides how the rest of the payload is read.
        String messageType = metadata.get("message_type").getAsString();

        switch (messageType) {
            case "session_welcome" -> {
                JsonObject session = root.getAsJsonObject("payload").getAsJsonObject("session");
                // Subscriptions are created against this session id, so they can only be made
                // after the welcome.
                sessionId = session.get("id").getAsString();
                outQueue.add(TwitchAlertEvent.status("EventSub session ready - subscribing..."));
                // The callback only enqueues a status, so its result reaches the HUD through the
                // normal pump.
                TwitchEventSubHelixClient.subscribeAll(broadcasterUserId, sessionId, (success, message) ->
                        outQueue.add(TwitchAlertEvent.status(success ? "Subscribed to sub/follow events" : "Subscribe failed: " + message)));
            }
            case "session_reconnect" -> {
                JsonObject session = root.getAsJsonObject("payload").getAsJsonObject("session");
                String reconnectUrl = session.get("reconnect_url").getAsString();
                outQueue.add(TwitchAlertEvent.status("EventSub reconnecting..."));
                // Opens a connection to the URL the server supplied. The stored socket switches to
                // it once it is built.
                connect(reconnectUrl);
            }
            case "notification" -> {
                JsonObject payload = root.getAsJsonObject("payload");
                String subType = payload.getAsJsonObject("subscription").get("type").getAsString();
                JsonObject event = payload.getAsJsonObject("event");
                handleNotification(subType, event);
            }
            // Keepalives and revocations produce no event. Message types not listed here are also
            // ignored.
            case "keepalive", "revocation" -> {}
        }
    }

    private void handleNotification(String subType, JsonObject event) {
        // Subscription types not listed here are dropped silently.
        switch (subType) {
            case "channel.follow" -> {
                String username = event.get("user_name").getAsString();
                outQueue.add(TwitchAlertEvent.follow(username));
            }
            case "channel.subscribe" -> {
                String username = event.get("user_name").getAsString();
                // When is_gift is absent, the sub counts as not gifted.
                boolean isGift = event.has("is_gift") && event.get("is_gift").getAsBoolean();
                outQueue.add(TwitchAlertEvent.subscribe(username, isGift));
            }
            case "channel.subscription.gift" -> {
                // Anonymous gift subs are shown as "Anonymous" instead of reading user_name.
                String username = (event.has("is_anonymous") && event.get("is_anonymous").getAsBoolean())
                        ? "Anonymous" : event.get("user_name").getAsString();
                int total = event.get("total").getAsInt();
                outQueue.add(TwitchAlertEvent.giftSub(username, total));
            }
            case "channel.raid" -> {
                String fromChannel = event.get("from_broadcaster_user_name").getAsString();
                int viewers = event.get("viewers").getAsInt();
                outQueue.add(TwitchAlertEvent.raid(fromChannel, viewers));
            }
            case "channel.cheer" -> {
                // Anonymous cheers, or a null user_name, are shown as "Anonymous".
                boolean isAnonymous = event.has("is_anonymous") && event.get("is_anonymous").getAsBoolean();
                // When the cheer is not anonymous, user_name is read, and a JSON null there also
                // gives "Anonymous".
                String username = isAnonymous || event.get("user_name").isJsonNull()
                        ? "Anonymous" : event.get("user_name").getAsString();
                int bits = event.get("bits").getAsInt();
                outQueue.add(TwitchAlertEvent.cheer(username, bits));
            }
            case "channel.channel_points_custom_reward_redemption.add" -> {
                String username = event.get("user_name").getAsString();
                String rewardTitle = event.getAsJsonObject("reward").get("title").getAsString();
                // A missing or null user_input becomes "". The manager then shows no ": input"
                // suffix, since it checks isBlank.
                String userInput = event.has("user_input") && !event.get("user_input").isJsonNull()
                        ? event.get("user_input").getAsString() : "";
                outQueue.add(TwitchAlertEvent.redemption(username, rewardTitle, userInput));
            }
        }
    }
}
