/*
 * Keeps one invite connection to the relay up or down from the tick loop, and sends and receives
 * invite frames over it. onTick compares the wanted state (presence on, EULA accepted, local UUID
 * known) with the connected and connecting flags. It then either starts an attempt on a background
 * thread or tears the socket down. Each attempt captures the generation counter, and disconnect
 * bumps it, so callbacks from an abandoned attempt change nothing. A loss sets a retry time that
 * onTick waits for, while forceReconnect clears it. Sends return false at once while not
 * connected.
 */
package com.dordevia.abdiksmod.feature.invite;

import com.dordevia.abdiksmod.accessor.LocalIdentity;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.chat.ChatEula;
import com.dordevia.abdiksmod.feature.chat.MojangCertificate;
import com.dordevia.abdiksmod.feature.chat.RelaySocket;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Base64;
import java.util.UUID;

/**
 * DM and group invites through the relay. Keeps one connection (challenge purpose
 * {@code "invite"}) while the chat EULA is accepted and Presence is on, so a user who shows as
 * online with Presence can also be invited.
 *
 * <p>Outbound {@code {type:"invite", to, groupCode?, groupPassphrase?}}; inbound {@code invite}
 * ({@code from}, {@code fromName}, the group fields for a group invite) and {@code invite-ack}
 * ({@code to}, {@code status}: delivered, pending, expired or rate-limited), both handed to the
 * {@link InviteListener} on the socket's thread.
 */
public final class InviteFeature {
    /** Where the invite relay is deployed. */
    private static final String RELAY_URL = System.getProperty("abdiksmod.inviterelay.url", "wss://chat-relay.example/invite");

    /** An attempt with no callback for this long is abandoned. */
    private static final long CONNECT_TIMEOUT_MILLIS = 30_000L;
    /** Pause after a failed or lost connection before onTick tries again. */
    private static final long RETRY_DELAY_MILLIS = 10_000L;

    /**
     * One socket shared by every attempt; connect and disconnect both act on it.
     */
    private static final RelaySocket socket = new RelaySocket();
    /**
     * These fields are volatile because the tick thread, the connect thread and the socket's
     * callback thread all read or write them.
     */
    private static volatile InviteListener listener;
    private static volatile boolean connected = false;
    private static volatile boolean connecting = false;
    /**
     * Start time of the current attempt, checked against CONNECT_TIMEOUT_MILLIS.
     */
    private static volatile long connectingSinceMillis = 0L;
    /**
     * Earliest time onTick may start an attempt; 0 allows one at once.
     */
    private static volatile long retryAfterMillis = 0L;
    /** Bumped on every attempt and disconnect; callbacks of an older attempt do nothing. */
    private static volatile int generation = 0;

    private InviteFeature() {}

    public static void setInviteListener(InviteListener inviteListener) {
        // Takes effect from the next frame on; null makes handleFrame drop every frame.
        listener = inviteListener;
    }

    /** Call once per client tick: connects or disconnects as the EULA and Presence setting say. */
    public static void onTick() {
        long now = System.currentTimeMillis();
        // A stuck attempt is dropped after 30 seconds. disconnect leaves retryAfterMillis alone,
        // so the check below may start a fresh attempt in this same tick.
        if (connecting && now - connectingSinceMillis > CONNECT_TIMEOUT_MILLIS) {
            disconnect();
        }
        boolean shouldBeConnected = shouldBeConnected();
        // For example, after a loss at time T, retryAfterMillis is T+10000, so earlier ticks do
        // nothing and the first tick at or after it connects.
        if (shouldBeConnected && !connected && !connecting && now >= retryAfterMillis) {
            beginConnect();
        } else if (!shouldBeConnected && (connected || connecting)) {
            disconnect();
        }
    }

    /** Drops the current connection and, if allowed, starts a new one at once. */
    public static void forceReconnect() {
        disconnect();
        // Clears the back-off so an earlier failure does not delay this reconnect.
        retryAfterMillis = 0L;
        if (shouldBeConnected()) beginConnect();
    }

    public static boolean isConnected() {
        return connected;
    }

    /** False when the invite connection is down. */
    public static boolean sendDmInvite(UUID target) {
        return sendInvite(target, null, null);
    }

    /** False when the invite connection is down. The passphrase travels to the target through the relay. */
    public static boolean sendGroupInvite(UUID target, String groupCode, String groupPassphrase) {
        return sendInvite(target, groupCode, groupPassphrase);
    }

    private static boolean sendInvite(UUID target, String groupCode, String groupPassphrase) {
        // connected is set only by onOpen of the current attempt, so nothing is sent while a
        // connection is still opening.
        if (!connected) return false;
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "invite");
        frame.addProperty("to", target.toString());
        // DM invites carry neither group field. A null passphrase alongside a code is written by
        // Gson as JSON null.
        if (groupCode != null) {
            frame.addProperty("groupCode", groupCode);
            frame.addProperty("groupPassphrase", groupPassphrase);
        }
        return socket.send(frame.toString());
    }

    private static boolean shouldBeConnected() {
        // beginConnect reads the local UUID, so a missing identity must keep it from running.
        return AbdiksConfig.get().presenceEnabled && ChatEula.isAccepted() && LocalIdentity.uuid() != null;
    }

    /**
     * Synchronized with disconnect so the generation bump and the flag writes of the two never
     * interleave.
     */
    private static synchronized void beginConnect() {
        connecting = true;
        connectingSinceMillis = System.currentTimeMillis();
        // This attempt's number; every callback below compares it with the current generation.
        final int myGeneration = ++generation;
        // UUID and name are read on the calling thread, before the worker starts.
        String uuid = LocalIdentity.uuid().toString();
        String name = LocalIdentity.name();
        // The certificate fetch blocks, so it runs off the tick thread.
        Thread t = new Thread(() -> {
            try {
                MojangCertificate.Held cert = MojangCertificate.getOrFetch();
                long ts = System.currentTimeMillis();
                byte[] challengeSig = MojangCertificate.signChallenge(cert.privateKey(), "invite", ts);
                // Checked after the slow fetch and signing. If disconnect or another attempt ran
                // meanwhile, this attempt stops before opening a socket.
                if (myGeneration != generation) return;
                Base64.Encoder b64 = Base64.getEncoder();
                socket.connect(RELAY_URL, RelaySocket.identity(uuid, name, cert.expiresAt().toEpochMilli(),
                        b64.encodeToString(cert.publicKeyDer()), b64.encodeToString(cert.keySignatureV2()), ts,
                        b64.encodeToString(challengeSig)), new RelaySocket.Events() {
                    @Override
                    public void onOpen() {
                        if (myGeneration != generation) return;
                        // Only this callback marks the feature connected and ends the connecting
                        // state and its timeout.
                        connected = true;
                        connecting = false;
                    }

                    @Override
                    public void onFrame(String jsonText) {
                        if (myGeneration == generation) handleFrame(jsonText);
                    }

                    @Override
                    public void onClose(int statusCode, String reason) {
                        // lost ignores an older generation, so the close of a replaced socket does
                        // not disturb the newer attempt.
                        lost(myGeneration);
                    }

                    @Override
                    public void onError(Throwable error) {
                        lost(myGeneration);
                    }
                });
            } catch (MojangCertificate.IdentityException e) {
                // A certificate failure counts as a lost attempt and starts the retry delay.
                lost(myGeneration);
            }
        }, "abdiksmod-invite-connect");
        t.setDaemon(true);
        t.start();
    }

    private static void lost(int attemptGeneration) {
        // Only the current attempt can record a loss; the next try is allowed 10000 ms from now.
        if (attemptGeneration != generation) return;
        connected = false;
        connecting = false;
        retryAfterMillis = System.currentTimeMillis() + RETRY_DELAY_MILLIS;
    }

    private static synchronized void disconnect() {
        // The bump comes before the socket closes, so the old attempt's onClose from this very
        // call finds a stale generation and sets no retry delay.
        generation++;
        connected = false;
        connecting = false;
        socket.disconnect();
    }

    private static void handleFrame(String jsonText) {
        // Read once so a concurrent setInviteListener cannot switch listeners partway through a
        // frame.
        InviteListener current = listener;
        if (current == null) return;
        try {
            JsonObject frame = JsonParser.parseString(jsonText).getAsJsonObject();
            // A frame with no type, or with a non-string type, throws and is dropped by the catch
            // below.
            switch (frame.get("type").getAsString()) {
                case "invite" -> current.onDmInvite(
                        UUID.fromString(frame.get("from").getAsString()),
                        frame.get("fromName").getAsString(),
                        frame.has("groupCode") ? frame.get("groupCode").getAsString() : null,
                        frame.has("groupPassphrase") ? frame.get("groupPassphrase").getAsString() : null);
                case "invite-ack" -> current.onDmInviteAck(
                        UUID.fromString(frame.get("to").getAsString()),
                        frame.has("status") ? frame.get("status").getAsString() : "delivered");
                // Unknown frame types are ignored.
                default -> {}
            }
        } catch (RuntimeException ignored) {
            // Malformed frames are dropped.
        }
    }

    public interface InviteListener {
        /** A DM invite when {@code groupCode} is null, else an invite into that group. */
        void onDmInvite(UUID fromUuid, String fromName, String groupCode, String groupPassphrase);

        /** The relay's answer to one of our invites. */
        void onDmInviteAck(UUID target, String status);
    }
}
