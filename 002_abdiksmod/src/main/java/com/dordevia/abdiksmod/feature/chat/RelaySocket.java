/*
 * Manages one WebSocket at a time. An attempt counter is bumped under a single lock by every
 * connect, every disconnect, and every closing callback. Each listener captures the attempt number
 * it was created for and compares it with the counter before touching shared state or firing
 * Events. A superseded socket is therefore aborted as it opens, and its frames, close and errors
 * are dropped. Once open, the socket is published for send, and a shared daemon thread schedules
 * pings through that same send path. Outgoing frames are queued one after another on a single
 * future chain.
 */
package com.dordevia.abdiksmod.feature.chat;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One reusable WebSocket to a relay endpoint for the roster-style features (presence, player
 * size, invites). The identity travels in the query string exactly as for
 * {@link ChatRelayClient}; text frames are handed over whole, and a ping every 30 s keeps an
 * idle connection open.
 *
 * <p>Each {@link #connect} or {@link #disconnect} abandons the previous socket: its late
 * callbacks are dropped, and each attempt reports at most one of onClose/onError.
 */
public final class RelaySocket {
    private static final long PING_INTERVAL_SECONDS = 30;
    /**
     * One ping thread serves every instance. It is a daemon, so it never keeps the JVM running.
     */
    private static final ScheduledExecutorService PINGER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "abdiksmod-relay-ping");
        t.setDaemon(true);
        return t;
    });

    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final Object lock = new Object();
    /** Bumped by every connect and disconnect; callbacks of an older attempt do nothing. */
    private int attempt;
    private WebSocket socket;
    private ScheduledFuture<?> ping;
    /**
     * Starts already completed, so the first send runs straight away.
     */
    private CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);

    /** The identity query every relay endpoint takes, in the order ChatRelayClient sends it. */
    public static Map<String, String> identity(String uuid, String name, long expiresAtMillis, String publicKeyBase64,
                                               String keySignatureV2Base64, long timestampMillis, String challengeSignatureBase64) {
        // LinkedHashMap keeps insertion order, so the query string lists the fields in exactly
        // this order.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("uuid", uuid);
        query.put("name", name);
        query.put("expiresAt", Long.toString(expiresAtMillis));
        query.put("publicKey", publicKeyBase64);
        query.put("keySignatureV2", keySignatureV2Base64);
        query.put("timestamp", Long.toString(timestampMillis));
        query.put("challengeSignature", challengeSignatureBase64);
        return query;
    }

    /** Opens {@code url?query}; the returned future completes when the socket is open. */
    public CompletableFuture<Void> connect(String url, Map<String, String> query, Events events) {
        int mine;
        synchronized (lock) {
            // Closes any earlier socket before the counter moves on, so its callbacks find
            // themselves stale.
            dropLocked();
            mine = ++attempt;
        }
        StringJoiner q = new StringJoiner("&", "?", "");
        // Values are URL-encoded but keys are not, e.g. name "a b" is sent as "name=a+b". An empty
        // map still appends a bare "?".
        query.forEach((k, v) -> q.add(k + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        CompletableFuture<Void> opened = new CompletableFuture<>();
        httpClient.newWebSocketBuilder().buildAsync(URI.create(url + q), new WebSocket.Listener() {
            private final StringBuilder buffer = new StringBuilder();

            @Override
            public void onOpen(WebSocket ws) {
                synchronized (lock) {
                    // A newer connect or a disconnect has happened since this attempt began. The
                    // socket is aborted and never published.
                    if (mine != attempt) {
                        ws.abort();
                        return;
                    }
                    socket = ws;
                    // The first ping goes out 30 s after opening and then every 30 s. It goes
                    // through send, so a ping after a drop just returns false.
                    ping = PINGER.scheduleAtFixedRate(() -> send("{\"type\":\"ping\"}"),
                            PING_INTERVAL_SECONDS, PING_INTERVAL_SECONDS, TimeUnit.SECONDS);
                }
                // Fired outside the lock, so callback code never runs while holding it.
                events.onOpen();
                opened.complete(null);
                // Nothing is delivered until this first request.
                ws.request(1);
            }

            @Override
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                // Fragments collect in this listener's own buffer until the last one. Only a
                // current attempt's complete frame is delivered.
                buffer.append(data);
                if (last) {
                    String frame = buffer.toString();
                    buffer.setLength(0);
                    if (isCurrent(mine)) events.onFrame(frame);
                }
                // Asks for the next message after every fragment; without it delivery would stop.
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
                // end succeeds only once per attempt, so at most one of onClose and onError is
                // reported.
                if (end(mine)) events.onClose(statusCode, reason);
                return null;
            }

            @Override
            public void onError(WebSocket ws, Throwable error) {
                if (end(mine)) events.onError(error);
            }
        }).whenComplete((ws, error) -> {
            // Only a failed open gets past this, such as an unreachable host or a rejected
            // handshake.
            if (error == null) return;
            // The async builder wraps the real failure in a CompletionException. Unwrapping it
            // passes the underlying cause to callers.
            Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
            opened.completeExceptionally(cause);
            if (end(mine)) events.onError(cause);
        });
        return opened;
    }

    /** Queues one text frame; false when no socket is open. */
    public boolean send(String text) {
        synchronized (lock) {
            WebSocket ws = socket;
            if (ws == null) return false;
            // java.net.http refuses a sendText while the previous one is pending, so sends are chained.
            sendChain = sendChain.handle((ignored, previousError) -> null)
                    .thenCompose(ignored -> ws.sendText(text, true));
            return true;
        }
    }

    public boolean isOpen() {
        synchronized (lock) {
            return socket != null;
        }
    }

    /** Closes the current socket (or abandons a connect still in flight) without reporting it. */
    public void disconnect() {
        synchronized (lock) {
            dropLocked();
            // Bumped after dropping, so the old socket's own onClose finds itself stale and is not
            // reported.
            attempt++;
        }
    }

    private boolean isCurrent(int mine) {
        synchronized (lock) {
            return mine == attempt;
        }
    }

    /** True once for the current attempt, which then stops being current. */
    private boolean end(int mine) {
        synchronized (lock) {
            if (mine != attempt) return false;
            // Bumping the counter makes this attempt stale, so a second closing callback from it
            // returns false.
            attempt++;
            dropLocked();
            return true;
        }
    }

    private void dropLocked() {
        // false lets a ping that is already running finish instead of interrupting it.
        if (ping != null) ping.cancel(false);
        ping = null;
        WebSocket ws = socket;
        socket = null;
        // The close frame is sent only if output is still open; closing again would fail.
        if (ws != null && !ws.isOutputClosed()) ws.sendClose(WebSocket.NORMAL_CLOSURE, "closing");
    }

    /** What a relay connection reports; the feature clients' listeners extend it. */
    public interface Events {
        void onOpen();
        void onFrame(String jsonText);
        void onClose(int statusCode, String reason);
        void onError(Throwable error);
    }
}
