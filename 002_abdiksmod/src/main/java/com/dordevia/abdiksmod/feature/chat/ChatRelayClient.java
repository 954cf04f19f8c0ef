package com.dordevia.abdiksmod.feature.chat;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Connects directly to the relay over plain WebSocket and speaks raw JSON
 * text frames.
 *
 * Uses {@code java.net.http} (built into Java 11+) rather than a
 * third-party WebSocket library.
 */
public final class ChatRelayClient {
    /** Where the relay is deployed. */
    public static final String RELAY_URL = System.getProperty("abdiksmod.chatrelay.url", "wss://chat-relay.example");

    private final HttpClient httpClient = HttpClient.newHttpClient();
    private WebSocket webSocket;
    /**
     * Flipped to true from any of the callbacks below, and checked by
     * {@link #isClosed()} - a caller needs to know the socket is dead without
     * having to poll {@link #send(String)} and wait for it to throw first.
     */
    private volatile boolean closed = false;

    /** Serialises every {@link #send(String)} onto one chain so async sends preserve call order. */
    private final Object sendLock = new Object();
    private CompletableFuture<Void> sendChain = CompletableFuture.completedFuture(null);

    /**
     * Set once per {@link #connect} call, then only read. This lets transport
     * failures discovered after {@link java.net.http.WebSocket#sendText} is
     * called (send returns immediately and completes its future later) still
     * reach whichever listener instance is currently responsible for the
     * connection.
     */
    private volatile Listener activeListener;

    /** Sends a ping every {@link #KEEPALIVE_INTERVAL_SECONDS} and checks for a silent, dead connection. */
    private ScheduledExecutorService keepalive;
    private static final long KEEPALIVE_INTERVAL_SECONDS = 30;
    /**
     * No inbound traffic for this many ms, with the relay having answered at
     * least one ping already (proving it speaks this protocol at all), means
     * the socket is dead - see the keepalive lambda in {@link #startKeepalive}.
     * Three missed {@link #KEEPALIVE_INTERVAL_SECONDS} pings.
     */
    private static final long DEAD_AFTER_SILENCE_MS = 90_000;
    /**
     * Zero until onOpen sets it. The keepalive only starts after that, so silence is never
     * measured from 0.
     */
    private volatile long lastInboundAt = 0;
    private volatile boolean pongSeen = false;
    private volatile boolean deadDeclared = false;

    /**
     * Connects, passing identity as query params - {@code uuid}/{@code name},
     * {@code expiresAt} (ms since epoch), the user's public key with its
     * {@code keySignatureV2}, and a {@code timestamp} with its
     * {@code challengeSignature}.
     *
     * Returns a future that completes once the socket is actually open, so
     * callers can gate dependent work (like {@code join}) on it without
     * needing their own sleep-and-retry polling.
     */
    public CompletableFuture<Void> connect(
            String roomId,
            String uuid,
            String name,
            long expiresAtMillis,
            String publicKeyBase64,
            String keySignatureV2Base64,
            long timestampMillis,
            String challengeSignatureBase64,
            Listener listener
    ) {
        // expiresAt and timestamp are plain numbers and go in unencoded. Every string field is
        // URL-encoded, because Base64 "+", "/" and "=" would otherwise corrupt the query.
        String url = RELAY_URL + "?room=" + urlEncode(roomId) +
                "&uuid=" + urlEncode(uuid) +
                "&name=" + urlEncode(name) +
                "&expiresAt=" + expiresAtMillis +
                "&publicKey=" + urlEncode(publicKeyBase64) +
                "&keySignatureV2=" + urlEncode(keySignatureV2Base64) +
                "&timestamp=" + timestampMillis +
                "&challengeSignature=" + urlEncode(challengeSignatureBase64);

        // Set before buildAsync, so any callback, send failure or dead-socket close from this
        // connection reaches this listener.
        activeListener = listener;
        // A connect after an earlier close starts from an open state again.
        closed = false;
        deadDeclared = false;
        CompletableFuture<Void> connected = new CompletableFuture<>();
        httpClient.newWebSocketBuilder()
                .buildAsync(URI.create(url), new WebSocket.Listener() {
                    // Frames can arrive split across several fragments when
                    // last=false, so buffer until the final fragment rather
                    // than assuming one CharSequence per frame.
                    private final StringBuilder buffer = new StringBuilder();

                    @Override
                    public void onOpen(WebSocket ws) {
                        // Assigned here, not only in thenAccept below, so send() already works
                        // inside listener.onOpen and in work chained on the returned future.
                        webSocket = ws;
                        // Measured from "socket is usable", not from socket
                        // creation - otherwise a slow TCP/TLS handshake alone
                        // could make the very first silence-check fire against
                        // a value that was set arbitrarily early.
                        lastInboundAt = System.currentTimeMillis();
                        startKeepalive();
                        // listener.onOpen runs before the connect future completes, so the
                        // listener is set up before any caller's dependent sends.
                        listener.onOpen();
                        connected.complete(null);
                        // The default onOpen requests the first message. Without it, onText would
                        // never be called.
                        WebSocket.Listener.super.onOpen(ws);
                    }

                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        // Anything at all from the relay - not just a pong -
                        // counts as proof the connection is alive.
                        lastInboundAt = System.currentTimeMillis();
                        // Copied into the buffer because returning null lets java.net.http reuse
                        // data right away. data must not be kept past this call.
                        buffer.append(data);
                        if (last) {
                            String full = buffer.toString();
                            buffer.setLength(0);
                            // Any complete frame containing "pong" in quotes counts, not only an
                            // actual pong message.
                            if (full.contains("\"pong\"")) pongSeen = true;
                            listener.onFrame(full);
                        }
                        // Requests the next fragment or message. Without it, delivery stops after
                        // this one.
                        ws.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
                        // Set even after declareDead, so send() rejects later calls either way.
                        closed = true;
                        stopKeepalive();
                        // declareDead() already reported the close to the
                        // listener - a second close event would just be noise.
                        if (deadDeclared) return null;
                        listener.onClose(statusCode, reason);
                        return null;
                    }

                    @Override
                    public void onError(WebSocket ws, Throwable error) {
                        closed = true;
                        stopKeepalive();
                        // Same reasoning as onClose above.
                        if (deadDeclared) return;
                        // A failure before the socket opened only fails the
                        // connect future; a later one is reported as a lost
                        // connection too.
                        if (!connected.isDone()) {
                            // Callers waiting on connect see the error. The exceptionally stage
                            // below may complete it again, which does nothing on an
                            // already-completed future.
                            connected.completeExceptionally(error);
                            listener.onError(error);
                        } else {
                            listener.onError(error);
                            listener.onClose(-1, "connection lost: " + error);
                        }
                    }
                })
                .thenAccept(ws -> this.webSocket = ws)
                .exceptionally(e -> {
                    // Covers buildAsync itself failing. If onError already completed connected,
                    // this has no effect.
                    connected.completeExceptionally(e);
                    return null;
                });
        return connected;
    }

    /**
     * Sends one JSON frame. Requires the socket to already be open (wait on
     * {@link #connect}'s returned future first).
     *
     * java.net.http runs the actual write asynchronously, so the future
     * {@code sendText} returns completes *after* this method returns. That
     * means a write failure (connection already torn down, TLS/IO error)
     * reaches the {@link Listener#onSendFailed} callback rather than
     * propagating out of this method. Only calling before the socket is
     * open, or after it closed, throws synchronously.
     */
    public void send(String jsonText) {
        WebSocket ws = this.webSocket;
        // Checked outside the lock. A socket that closes after this check fails asynchronously
        // through onSendFailed instead.
        if (ws == null || closed) {
            throw new IllegalStateException("abdiksmod chat: tried to send before the relay connection was ready");
        }
        synchronized (sendLock) {
            // Each write starts only after the previous one finishes. java.net.http rejects a
            // sendText issued while another is still pending, so unchained concurrent calls could
            // fail.
            sendChain = sendChain
                    // Earlier failures were already reported through
                    // onSendFailed; keep this send eligible to run.
                    .handle((ignored, previousError) -> null)
                    .<Void>thenCompose(ignored -> ws.sendText(jsonText, true).thenApply(socket -> null))
                    .whenComplete((ignored, error) -> {
                        // Reports only this send's own failure. The next link's handle stage
                        // discards it, so later sends still run.
                        if (error != null) {
                            Listener current = activeListener;
                            if (current != null) current.onSendFailed(jsonText, error);
                        }
                    });
        }
    }

    /**
     * Starts the 30s ping timer for the lifetime of this socket. The lambda
     * already checks {@link #closed} itself, but {@link #stopKeepalive} also
     * shuts the scheduler down so an already-queued tick can't fire after
     * {@code close()}/a disconnect event.
     */
    private void startKeepalive() {
        stopKeepalive();
        // A daemon thread, so a leftover timer never keeps the JVM alive at exit.
        keepalive = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "abdiksmod-chat-keepalive");
            t.setDaemon(true);
            return t;
        });
        // The first tick runs 30s after open, then every 30s after that.
        keepalive.scheduleAtFixedRate(() -> {
            if (closed) return;

            // Example: last inbound at t=0 with a pong already seen. Ticks at 30, 60 and 90s do
            // not trip (90000 is not > 90000), and the tick at 120s declares the socket dead.
            long silentFor = System.currentTimeMillis() - lastInboundAt;
            // Only trust the silence check once the relay has answered a ping
            // at least once - otherwise a relay that never answers with a pong
            // would get force-closed every single time.
            if (pongSeen && silentFor > DEAD_AFTER_SILENCE_MS) {
                declareDead(silentFor);
                return;
            }

            // An exception escaping a scheduleAtFixedRate task cancels all later runs, so this
            // catch keeps the timer going.
            try {
                send("{\"type\":\"ping\"}");
            } catch (RuntimeException ignored) {
                // Normal, not an error - already-closed sockets land here.
                // A real transport failure still surfaces through onSendFailed.
            }
        }, KEEPALIVE_INTERVAL_SECONDS, KEEPALIVE_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * abort(), not sendClose(): a dead socket won't complete a graceful close
     * handshake, so the listener is told about the close directly.
     */
    private void declareDead(long silentForMillis) {
        // closed and deadDeclared are set before abort(), so onClose/onError callbacks it may
        // trigger return early and the listener hears exactly one close.
        if (closed) return;
        closed = true;
        deadDeclared = true;
        stopKeepalive();
        WebSocket ws = webSocket;
        if (ws != null) ws.abort();
        Listener current = activeListener;
        if (current != null) {
            // Status -1 marks a close not received from the relay, the same value onError uses
            // after open.
            current.onClose(-1, "no response from the relay for " + (silentForMillis / 1000) + "s - connection assumed dead");
        }
    }

    private void stopKeepalive() {
        if (keepalive != null) {
            // shutdownNow drops any queued tick. Nulling the field lets the next startKeepalive
            // create a fresh scheduler.
            keepalive.shutdownNow();
            keepalive = null;
        }
    }

    /**
     * True once the socket has closed or failed, or before it was ever
     * opened. A java.net.http WebSocket never reopens, so a caller holding
     * this client should check this before assuming {@link #send(String)}
     * will work.
     */
    public boolean isClosed() {
        // Also true between connect() and onOpen, while webSocket is still null.
        return closed || webSocket == null;
    }

    public void close() {
        stopKeepalive();
        // closed is not set here. It flips when the close arrives in onClose.
        if (webSocket != null && !closed) {
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "closing");
        }
    }

    private static String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public interface Listener {
        void onOpen();
        void onFrame(String jsonText);
        void onClose(int statusCode, String reason);
        void onError(Throwable error);

        /**
         * A {@link #send(String)} whose asynchronous transmission failed after
         * {@link #send(String)} had already returned. Listeners should leave the
         * queued action eligible to retry instead of recording it as delivered.
         */
        void onSendFailed(String jsonText, Throwable error);
    }
}
