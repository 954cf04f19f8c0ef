package com.dordevia.abdiksmod.feature.chat;

import com.dordevia.abdiksmod.accessor.LocalIdentity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/**
 * Wires {@link ChatRelayClient}, the Mojang identity layer, the crypto layer,
 * and a {@link Listener} together into a single object with a small API:
 * {@link #openDirectMessage}, {@link #openGroup}, {@link #sendMessage},
 * {@link #close}. Handles the key-exchange handshake for 1:1 rooms, plus key
 * derivation for both room kinds. Sends made before the room is ready are
 * queued and flushed once it is.
 */
public final class ChatRoomConnection {

    // Replaced with a fresh client on every open in openSocket; volatile so a
    // call on another thread always sees the current client.
    private volatile ChatRelayClient relay = new ChatRelayClient();
    private final Listener listener;
    private final boolean isGroup;

    /**
     * How long a dropped connection is retried before giving up, measured from
     * the moment the connection was first lost.
     */
    private static final long RECONNECT_WINDOW_MS = 30_000L;
    /** Pause between reconnect attempts - patient enough not to hammer the relay. */
    private static final long RECONNECT_RETRY_DELAY_MS = 3_000L;
    /** A connection that held up this long is "stable", so the reconnect window resets. */
    private static final long STABLE_CONNECTION_MS = 60_000L;

    /**
     * How long an open 1:1 room waits for its peer before telling the user
     * via {@link Listener#onWaitingForPeer}.
     */
    private static final long PEER_WAIT_NOTICE_MS = 15_000L;
    /**
     * Total time from a 1:1 room's socket opening to giving up on the peer
     * ever joining - see {@link #startPeerWaitTimeout}.
     */
    private static final long PEER_WAIT_GIVEUP_MS = 120_000L;

    /** 0 = not currently in a reconnect window. */
    private volatile long reconnectDeadline = 0L;
    /** When the current socket opened; 0 before the first connection. */
    private volatile long lastOpenAt = 0L;

    /** Room id, user, and the per-flow handshake action - set once at open time. */
    private String roomId;
    private User self;
    private Runnable onOpenAction;
    /** Whether we ever got a fully-open socket - a socket death before that is not retried. */
    private volatile boolean everConnected = false;
    /** Whether the user asked to close - set by close(); a socket death after this is deliberate, so it must never trigger a reconnect. */
    private volatile boolean userClosed = false;
    /** Whether a reconnect loop is already running - guards against starting a second one. */
    private volatile boolean reconnecting = false;

    /** 1:1 rooms only: our side of the key exchange. */
    private KeyPair ownEphemeralKeyPair;
    private SecretKey roomKey;
    private volatile boolean ready = false;

    /**
     * How often the keepalive watchdog runs, and how long a gap in traffic
     * must be before it sends a ping. No probe is sent while real traffic is
     * active - activity in either direction already proves the socket is alive.
     */
    private static final long KEEPALIVE_INTERVAL_SECONDS = 5 * 60;
    /** Last time any frame arrived from the relay or was sent. */
    private volatile long lastActivityAt = System.currentTimeMillis();
    private volatile ScheduledExecutorService keepalive;

    /**
     * Messages sendMessage() was called with before the room was ready.
     * Drained by flushPending once the room key is in place.
     */
    private final Queue<String> pendingOutgoing = new ArrayDeque<>();

    /**
     * Per-sender timestamp of the last undecryptable-message notice sent to
     * the listener - see shouldReportUndecryptable.
     */
    private static final long UNDECRYPTABLE_NOTICE_INTERVAL_MS = 60_000L;
    private final Map<UUID, Long> lastUndecryptableNotice = new ConcurrentHashMap<>();

    /**
     * In-band signals carried inside the encrypted payload: a decrypted text
     * starting with the prefix is a control signal (a close, or a BLOCKED /
     * UNBLOCKED naming a specific target) rather than a real chat message.
     */
    private static final String CONTROL_PREFIX = "";
    private static final String CONTROL_BLOCKED = "BLOCKED ";
    private static final String CONTROL_UNBLOCKED = "UNBLOCKED ";
    private static final String CONTROL_CLOSED = "CLOSED";

    /**
     * Every connection currently open to the relay, across all rooms - added in the
     * private constructor, removed on clean close or final reconnect give-up.
     * Used by {@link #onFilterSettingsChanged} to reach every open room.
     */
    private static final Set<ChatRoomConnection> LIVE_CONNECTIONS = ConcurrentHashMap.newKeySet();

    /**
     * Peers who told us (via a {@code BLOCKED} control frame naming *our*
     * UUID - see handleControlPayload) that they block us; incoming messages
     * from them are dropped. Cleared for a peer when their {@code UNBLOCKED}
     * control frame arrives.
     */
    private final Set<UUID> mutedByPeer = ConcurrentHashMap.newKeySet();

    /**
     * Minimum gap between two {@code BLOCKED} notices to the same peer, so a
     * peer still sending while blocked doesn't trigger one per message.
     */
    private static final long BLOCK_NOTICE_INTERVAL_MS = 60_000L;

    /**
     * Per-peer time of the last {@code BLOCKED} notice recorded by
     * {@link #announceBlockedTo}. A peer's entry is removed once
     * {@link #announceUnblockedTo} sends the correction.
     */
    private final Map<UUID, Long> lastBlockNoticeSent = new ConcurrentHashMap<>();

    private ChatRoomConnection(Listener listener, boolean isGroup) {
        this.listener = listener;
        this.isGroup = isGroup;
        LIVE_CONNECTIONS.add(this);
    }

    /**
     * Opens a 1:1 room to a peer identified by UUID. Differs from
     * {@link #openGroup} mainly in how the room id and room key are bootstrapped.
     */
    public static ChatRoomConnection openDirectMessage(UUID otherPlayerUuid, Listener listener) {
        ChatRoomConnection conn = new ChatRoomConnection(listener, false);
        conn.ownEphemeralKeyPair = ChatCrypto.generateEphemeralKeyPair();

        User self = Minecraft.getInstance().getUser();
        String roomId = sortedRoomId(self.getProfileId(), otherPlayerUuid);
        conn.connectAndHandshake(roomId, self, conn::sendKex);
        return conn;
    }

    private void sendKex() {
        JsonObject kex = new JsonObject();
        kex.addProperty("type", "");
        kex.addProperty("pubkey", ChatCrypto.publicKeyToBase64(ownEphemeralKeyPair.getPublic()));
        relay.send(kex.toString());
    }

    /**
     * Opens (or joins) a group room. Both ends only need the code and the
     * passphrase - no handshake, the key is derived locally before the room
     * even connects (see {@link ChatCrypto#deriveGroupKey}).
     */
    public static ChatRoomConnection openGroup(String groupCode, String passphrase, Listener listener) {
        ChatRoomConnection conn = new ChatRoomConnection(listener, true);
        User self = Minecraft.getInstance().getUser();

        try {
            conn.roomKey = ChatCrypto.deriveGroupKey(passphrase, groupCode);
        } catch (ChatCrypto.GeneralSecurityCheckedException e) {
            listener.onError(e);
            return conn;
        }

        conn.connectAndHandshake(groupCode, self, () -> {
            conn.ready = true;
            conn.listener.onReady();
            conn.flushPending();
        });
        return conn;
    }

    private void connectAndHandshake(String roomId, User self, Runnable onOpenAction) {
        this.roomId = roomId;
        this.self = self;
        this.onOpenAction = onOpenAction;
        openSocket(false);
    }

    /**
     * Opens (or re-opens) the underlying socket, building a fresh {@link ChatRelayClient}
     * each time rather than reusing one.
     *
     * isRetry tells whether this is a reconnect rather than first-ever contact, and
     * hence both how a failed open is reported (a real user-facing error the first time,
     * but silent while {@link #reconnectLoop} is already running and will try again
     * shortly) and how a successful open is reported to the listener
     * (onReconnected vs. onConnected).
     */
    private CompletableFuture<Void> openSocket(boolean isRetry) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        try {
            MojangCertificate.Held cert = MojangCertificate.getOrFetch();
            long timestamp = System.currentTimeMillis();
            byte[] challengeSignature = MojangCertificate.signChallenge(cert.privateKey(), roomId, timestamp);

            String publicKeyBase64 = Base64.getEncoder().encodeToString(cert.publicKeyDer());
            String keySignatureV2Base64 = Base64.getEncoder().encodeToString(cert.keySignatureV2());
            String challengeSignatureBase64 = Base64.getEncoder().encodeToString(challengeSignature);

            ChatRelayClient client = new ChatRelayClient();
            relay = client;
            CompletableFuture<Void> connectFuture = client.connect(
                    roomId,
                    self.getProfileId().toString(),
                    self.getName(),
                    cert.expiresAt().toEpochMilli(),
                    publicKeyBase64,
                    keySignatureV2Base64,
                    timestamp,
                    challengeSignatureBase64,
                    new ChatRelayClient.Listener() {
                        @Override public void onOpen() {
                            // A client from an attempt that timed out opened late: close it.
                            if (client != relay) { client.close(); return; }
                            everConnected = true;
                            lastOpenAt = System.currentTimeMillis();
                            LIVE_CONNECTIONS.add(ChatRoomConnection.this);
                            if (isRetry) {
                                reconnecting = false;
                                listener.onReconnected();
                            } else {
                                listener.onConnected();
                                startKeepalive();
                            }
                            onOpenAction.run();
                            if (!isGroup) startPeerWaitTimeout();
                        }

                        @Override public void onFrame(String jsonText) {
                            handleFrame(jsonText);
                        }

                        @Override public void onClose(int statusCode, String reason) {
                            if (client != relay) return;
                            ready = false;
                            handleSocketDeath();
                        }

                        @Override public void onError(Throwable error) {
                            // A failure mid-reconnect is covered by reconnectLoop
                            // retrying shortly - only errors on the first open are
                            // reported to the user.
                            if (isRetry) return;
                            listener.onError(error);
                        }

                        @Override public void onSendFailed(String jsonText, Throwable error) {
                            ready = false;
                            reportLostFrame();
                            handleSocketDeath();
                        }
                    }
            );
            connectFuture.whenComplete((ignored, error) -> {
                if (error == null) { result.complete(null); return; }
                if (!isRetry) listener.onError(describeConnectError(error));
                result.completeExceptionally(error);
            });
        } catch (MojangCertificate.IdentityException e) {
            if (!isRetry) listener.onError(e);
            result.completeExceptionally(e);
        }
        return result;
    }

    /**
     * Translates a connect failure into something a person can act on, naming
     * the HTTP status when the handshake was rejected.
     */
    private static Throwable describeConnectError(Throwable error) {
        Throwable cause = error;
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof WebSocketHandshakeException handshakeError) {
            int status = handshakeError.getResponse().statusCode();
            String detail = switch (status) {
                case 400 -> "the connection request was invalid - try again.";
                case 401 -> "your Minecraft account couldn't be verified - chat needs a real (non-cracked) Microsoft account.";
                default -> "server error " + status + " - try again in a moment.";
            };
            return new RuntimeException("Couldn't connect to chat: " + detail, cause);
        }
        return cause;
    }

    /**
     * Decides what to do once a socket's death has been confirmed - either
     * start {@link #reconnectLoop} (worth retrying), {@link #giveUp} (the
     * reconnect window already ran out), or report the room closed (the user
     * closed it, or it never opened in the first place).
     */
    private void handleSocketDeath() {
        if (userClosed || !everConnected) {
            LIVE_CONNECTIONS.remove(this);
            listener.onClosed();
            return;
        }
        if (reconnecting) return; // already running a loop; don't start a second

        long now = System.currentTimeMillis();
        // A dropped connection that'd held up a while gets a fresh reconnect
        // window rather than sharing one (possibly already nearly expired) with
        // whatever had dropped earlier in this room's lifetime.
        boolean heldConnectionLongEnough = lastOpenAt > 0 && now - lastOpenAt >= STABLE_CONNECTION_MS;
        if (heldConnectionLongEnough || reconnectDeadline == 0) {
            reconnectDeadline = now + RECONNECT_WINDOW_MS;
        }
        if (now >= reconnectDeadline) {
            giveUp();
            return;
        }

        reconnecting = true;
        listener.onReconnecting();
        Thread thread = new Thread(this::reconnectLoop, "abdiksmod-chat-reconnect");
        thread.setDaemon(true);
        thread.start();
    }

    private void giveUp() {
        reconnecting = false;
        ready = false;
        reconnectDeadline = 0L;
        LIVE_CONNECTIONS.remove(this);
        if (!userClosed) {
            listener.onReconnectFailed();
        }
    }

    /**
     * Retries opening the socket every {@link #RECONNECT_RETRY_DELAY_MS} until
     * it succeeds (see {@link #openSocket}'s isRetry callback, which clears
     * {@link #reconnecting}), the user closes the room, or the window runs out.
     * Each attempt is itself bounded by {@code get(10s)} rather than waiting
     * indefinitely, so a single connect that never completes can't stall this loop.
     */
    private void reconnectLoop() {
        while (!userClosed && System.currentTimeMillis() < reconnectDeadline) {
            try {
                Thread.sleep(RECONNECT_RETRY_DELAY_MS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                break;
            }
            if (userClosed) break;
            // A timed-out attempt that opened during the pause has already reconnected.
            if (!reconnecting) return;

            try {
                openSocket(true).get(10, TimeUnit.SECONDS);
                // In isRetry mode a successful onOpen sets `reconnecting`
                // back to false - nothing more to do then.
                if (!reconnecting) return;
                // Otherwise loop around and try again rather than assuming success.
            } catch (Exception ignored) {
                // Failed attempt; the loop condition decides whether to retry
            }
        }
        giveUp();
    }

    /**
     * Called when {@link ChatRelayClient.Listener#onSendFailed} fires - the frame
     * isn't named, so this can only state generically that something was lost.
     */
    private void reportLostFrame() {
        listener.onError(new RuntimeException("a chat message was lost when the connection dropped - resend it once reconnected"));
    }

    /**
     * Watches for the other side of a 1:1 room to show up - called when its
     * socket opens. Waits {@link #PEER_WAIT_NOTICE_MS} first before saying
     * anything, then warns via {@link Listener#onWaitingForPeer} and keeps
     * waiting until {@link #PEER_WAIT_GIVEUP_MS} has passed in total; if the
     * peer still hasn't completed the key exchange by then, it is closed and
     * {@link Listener#onPeerNeverJoined} fires. Not started for group rooms.
     */
    private void startPeerWaitTimeout() {
        Thread waiter = new Thread(() -> {
            try { Thread.sleep(PEER_WAIT_NOTICE_MS); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            if (roomKey != null || userClosed) return;
            listener.onWaitingForPeer();

            try { Thread.sleep(PEER_WAIT_GIVEUP_MS - PEER_WAIT_NOTICE_MS); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            if (roomKey != null || userClosed) return;

            close();
            listener.onPeerNeverJoined();
        }, "abdiksmod-chat-peer-wait");
        waiter.setDaemon(true);
        waiter.start();
    }

    private void handleFrame(String jsonText) {
        lastActivityAt = System.currentTimeMillis(); // any frame from the relay proves the socket is alive
        JsonObject envelope;
        try {
            envelope = JsonParser.parseString(jsonText).getAsJsonObject();
        } catch (Exception e) { return; }

        String type = envelope.has("type") ? envelope.get("type").getAsString() : null;
        if (type == null) return;

        // A peer leaving is reported to the listener. In a 1:1 room the shared
        // key must be re-established with the next key exchange, so the room
        // stops being ready; group keys don't depend on the peer.
        if (type.equals("peer-left")) {
            String leftUuid = envelope.has("uuid") && !envelope.get("uuid").isJsonNull()
                    ? envelope.get("uuid").getAsString() : null;
            if (leftUuid != null) {
                try { listener.onPeerClosed(UUID.fromString(leftUuid)); } catch (IllegalArgumentException ignored) {}
            }
            if (!isGroup) ready = false;
            return;
        }

        if (type.equals("peer-joined") && !isGroup) {
            // A peer joining brings a new key exchange; until then none is taken, so a key
            // exchange can't replace the key of a ready room.
            ready = false;
            sendKex();
        } else if (type.equals("") && !isGroup && !ready) {
            handleKexFrame(envelope);
        } else if (type.equals("msg")) {
            handleMsgFrame(envelope);
        } else if (type.equals("ping") || type.equals("pong")) {
            // Keepalive traffic - the activity stamp above is all it's for.
        } else if (type.equals("room-busy")) {
            listener.onRoomBusy();
        } else if (type.equals("rate-limited")) {
            listener.onRateLimited();
        }
    }

    private void handleKexFrame(JsonObject envelope) {
        try {
            String peerPubkeyBase64 = envelope.get("pubkey").getAsString();
            PublicKey peerPublicKey = ChatCrypto.publicKeyFromBase64(peerPubkeyBase64);
            roomKey = ChatCrypto.deriveSharedKey(ownEphemeralKeyPair.getPrivate(), peerPublicKey);
            ready = true;
            listener.onReady();
            flushPending();
        } catch (ChatCrypto.GeneralSecurityCheckedException e) {
            listener.onError(e);
        }
    }

    private void handleMsgFrame(JsonObject envelope) {
        if (roomKey == null) return; // peer sent a message before finishing the handshake
        UUID from;
        byte[] iv;
        byte[] ciphertext;
        try {
            from = UUID.fromString(envelope.get("from").getAsString());
            iv = Base64.getDecoder().decode(envelope.get("").getAsString());
            ciphertext = Base64.getDecoder().decode(envelope.get("ciphertext").getAsString());
        } catch (Exception malformedFrame) {
            listener.onError(malformedFrame);
            return;
        }

        // DM-filter gate: drop silently, but tell this one peer why their
        // messages won't get through here (rate-limited). A message that
        // passes a gate it previously failed means the earlier BLOCKED notice
        // is stale, so an UNBLOCKED correction goes out instead.
        if (!ChatDmFilter.isAllowed(from)) {
            announceBlockedTo(from);
            return;
        }
        if (lastBlockNoticeSent.containsKey(from)) {
            announceUnblockedTo(from);
        }

        byte[] plaintext;
        try {
            plaintext = ChatCrypto.decrypt(roomKey, iv, ciphertext);
        } catch (ChatCrypto.DecryptionFailedException keyMismatch) {
            // The message was encrypted with a key that doesn't match ours -
            // nothing malformed about it, just not something our current key
            // can open. Surfaced (rate-limited) instead of dropped silently.
            if (shouldReportUndecryptable(from)) listener.onUndecryptableMessage(from);
            return;
        } catch (ChatCrypto.GeneralSecurityCheckedException localCryptoFault) {
            // A local crypto failure rather than bad ciphertext from the peer.
            listener.onError(localCryptoFault);
            return;
        }

        String text = new String(plaintext, StandardCharsets.UTF_8);
        if (text.startsWith(CONTROL_PREFIX)) {
            handleControlPayload(from, text.substring(CONTROL_PREFIX.length()));
            return;
        }

        // Peer told us (via BLOCKED, naming our UUID) that they block us, so
        // their messages are dropped here.
        if (mutedByPeer.contains(from)) return;

        listener.onMessage(from, text);
    }

    /**
     * Tells the peer identified by uuid that this client's DM filter currently
     * hides them (see {@link ChatDmFilter}), via the in-band {@code BLOCKED}
     * control signal. Rate-limited per peer ({@link #BLOCK_NOTICE_INTERVAL_MS})
     * since a peer still sending while blocked would otherwise trigger one of
     * these per message. Only sent while the room is ready.
     */
    private void announceBlockedTo(UUID peerUuid) {
        long now = System.currentTimeMillis();
        Long last = lastBlockNoticeSent.get(peerUuid);
        if (last != null && now - last < BLOCK_NOTICE_INTERVAL_MS) return;
        lastBlockNoticeSent.put(peerUuid, now);
        if (ready && roomKey != null) transmit("" + peerUuid);
    }

    /** The correction for {@link #announceBlockedTo}: this client has since
     *  begun hearing this peer again - sent at most once per earlier
     *  {@code BLOCKED} notice. */
    private void announceUnblockedTo(UUID peerUuid) {
        if (lastBlockNoticeSent.remove(peerUuid) == null) return;
        if (ready && roomKey != null) transmit("" + peerUuid);
    }

    private void handleControlPayload(UUID from, String payload) {
        if (payload.equals(CONTROL_CLOSED)) { listener.onPeerClosed(from); return; }
        boolean blocked = payload.startsWith(CONTROL_BLOCKED);
        boolean unblocked = payload.startsWith(CONTROL_UNBLOCKED);
        if (!blocked && !unblocked) return;
        String verb = blocked ? CONTROL_BLOCKED : CONTROL_UNBLOCKED;
        UUID target;
        try {
            target = UUID.fromString(payload.substring(verb.length()).trim());
        } catch (IllegalArgumentException malformed) {
            listener.onError(malformed);
            return;
        }
        // A control frame naming someone other than this client is about a
        // third party - not something to act on here.
        if (!target.equals(LocalIdentity.uuid())) return;
        if (blocked) {
            if (mutedByPeer.add(from)) listener.onBlockedByPeer(from);
        } else {
            if (mutedByPeer.remove(from)) listener.onUnblockedByPeer(from);
        }
    }

    /**
     * Decides whether a failed-to-decrypt message from {@code sender} gets reported
     * again (returns true at most once per {@link #UNDECRYPTABLE_NOTICE_INTERVAL_MS}
     * per sender), so a stream of undecryptable frames doesn't produce one
     * identical error per frame.
     */
    private boolean shouldReportUndecryptable(UUID sender) {
        long now = System.currentTimeMillis();
        Long last = lastUndecryptableNotice.get(sender);
        if (last != null && now - last < UNDECRYPTABLE_NOTICE_INTERVAL_MS) return false;
        lastUndecryptableNotice.put(sender, now);
        return true;
    }

    /**
     * Sends {@code text} through this room. {@code synchronized} because it
     * reads/writes {@link #pendingOutgoing}, which {@link #flushPending} also
     * drains. A send before the room is ready is queued rather than dropped.
     */
    public synchronized void sendMessage(String text) {
        if (!ready) {
            pendingOutgoing.add(text);
            return;
        }
        transmit(text);
    }

    private synchronized void flushPending() {
        String queued;
        while ((queued = pendingOutgoing.poll()) != null) transmit(queued);
    }

    private void transmit(String plaintext) {
        try {
            ChatCrypto.Encrypted encrypted = ChatCrypto.encrypt(roomKey, plaintext.getBytes(StandardCharsets.UTF_8));
            JsonObject msg = new JsonObject();
            msg.addProperty("type", "msg");
            msg.addProperty("", encrypted.ivBase64());
            msg.addProperty("ciphertext", encrypted.ciphertextBase64());
            relay.send(msg.toString());
            lastActivityAt = System.currentTimeMillis(); // actual user activity - no probe needed for a while
        } catch (ChatCrypto.GeneralSecurityCheckedException e) {
            listener.onError(e);
        } catch (IllegalStateException socketGone) {
            // The socket was torn down before the send went through.
            ready = false;
            listener.onError(new RuntimeException("the connection was lost - run the command again to reconnect", socketGone));
        }
    }

    /**
     * Called when the DM filter settings change: every open room re-checks
     * the peers it told {@code BLOCKED} and sends an {@code UNBLOCKED} to
     * those the filter now allows.
     */
    public static void onFilterSettingsChanged() {
        for (ChatRoomConnection connection : LIVE_CONNECTIONS) connection.reannounceFilterState();
    }

    /** {@link #onFilterSettingsChanged}'s per-room half. */
    private void reannounceFilterState() {
        for (UUID peerUuid : lastBlockNoticeSent.keySet()) {
            if (ChatDmFilter.isAllowed(peerUuid)) {
                announceUnblockedTo(peerUuid);
            }
        }
    }

    public void close() {
        if (ready && roomKey != null) transmit(""); // tell the peer we're gone before tearing the socket down
        userClosed = true;
        ready = false;
        stopKeepalive();
        LIVE_CONNECTIONS.remove(this);
        relay.close();
    }

    /**
     * Starts the keepalive watchdog on the first successful open - group rooms
     * need it as much as 1:1 rooms do, since no traffic is guaranteed to flow
     * once everyone has gone quiet.
     */
    private synchronized void startKeepalive() {
        stopKeepalive();
        keepalive = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "abdiksmod-chat-keepalive");
            t.setDaemon(true);
            return t;
        });
        keepalive.scheduleAtFixedRate(
                () -> {
                    if (userClosed) return;
                    if (System.currentTimeMillis() - lastActivityAt < KEEPALIVE_INTERVAL_SECONDS * 1000) return;
                    // A failed probe is ignored; a dead socket is handled by
                    // the relay client's own close/send-failure callbacks.
                    try {
                        relay.send("{\"type\":\"ping\"}");
                        lastActivityAt = System.currentTimeMillis();
                    } catch (RuntimeException ignored) {}
                },
                KEEPALIVE_INTERVAL_SECONDS,
                KEEPALIVE_INTERVAL_SECONDS,
                TimeUnit.SECONDS
        );
    }

    private synchronized void stopKeepalive() {
        if (keepalive != null) {
            keepalive.shutdownNow();
            keepalive = null;
        }
    }

    // Both sides compute the same id for a 1:1 room regardless of who opens it.
    private static String sortedRoomId(UUID first, UUID second) {
        String x = first.toString();
        String y = second.toString();
        return x.compareTo(y) <= 0 ? x + "-" + y : y + "-" + x;
    }

    /** Events reported over a room's lifetime - opening the room, arriving
     *  messages, and how broken states are reported. */
    public interface Listener {
        void onConnected();
        void onReady();
        /**
         * Called when a 1:1 room has been open for {@link #PEER_WAIT_NOTICE_MS}
         * without the peer completing the handshake - see
         * {@link #startPeerWaitTimeout}. Only a notice; the room keeps waiting.
         */
        void onWaitingForPeer();
        /**
         * Called once {@link #PEER_WAIT_GIVEUP_MS} has passed without the
         * peer ever completing the 1:1 room's key exchange. The room has already been closed when
         * this fires.
         */
        void onPeerNeverJoined();
        void onMessage(UUID from, String plaintext);
        void onRateLimited();
        void onRoomBusy();
        /**
         * A peer's message arrived but couldn't be decrypted with our current
         * room key. Rate-limited: at most one of these per
         * {@link #UNDECRYPTABLE_NOTICE_INTERVAL_MS} for the same peer.
         */
        void onUndecryptableMessage(UUID from);
        /**
         * Someone else in this room sent a {@code BLOCKED} control frame
         * naming this client's own account. Their messages are dropped here
         * until an {@link #onUnblockedByPeer}.
         */
        void onBlockedByPeer(UUID peer);
        /**
         * The peer's {@code UNBLOCKED} control frame (naming us) arrived after
         * an {@link #onBlockedByPeer}.
         */
        void onUnblockedByPeer(UUID peer);
        /**
         * A participant closed their end, or the relay reported that they
         * left the room.
         */
        void onPeerClosed(UUID peer);
        /**
         * The connection dropped but is retrying. Sending isn't possible again
         * until {@link #onReconnected} fires; if that never happens,
         * {@link #onReconnectFailed} follows instead.
         */
        void onReconnecting();
        /**
         * The connection dropped and couldn't be recovered within
         * {@link #RECONNECT_WINDOW_MS} of the drop.
         */
        void onReconnectFailed();
        /**
         * A dropped connection came back. Not fired on the room's *first*
         * connect (that's {@link #onConnected} instead), but fires on every
         * later successful reconnect.
         */
        void onReconnected();
        void onError(Throwable error);
        /**
         * The socket closed while the user had closed the room, or before it
         * ever fully opened.
         */
        void onClosed();
    }
}
