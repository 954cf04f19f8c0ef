package com.dordevia.abdiksmod.feature.presence;

import com.dordevia.abdiksmod.accessor.LocalIdentity;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.chat.ChatEula;
import com.dordevia.abdiksmod.feature.chat.MojangCertificate;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * Tracks which players run abdiksmod, and their chosen presence color. Owns the WebSocket
 * lifecycle to the presence relay.
 *
 * <p>Stays connected while presence is enabled, the chat EULA is accepted and the local player is
 * present (with a short debounce for brief absences). Disconnects when any of these become false,
 * and reconnects on a later tick once they hold again.
 */
public final class PresenceFeature {

    /**
     * One relay client serves every connect attempt, so disconnectAndReset closes whichever
     * connection is current.
     */
    private static final PresenceRelayClient client = new PresenceRelayClient();

    /** Populated by incoming roster + joined/left messages. */
    private static final Map<UUID, String> onlineModUsers = new ConcurrentHashMap<>();

    /** True while a connect attempt is in flight; prevents starting a second one. */
    private static volatile boolean connecting = false;

    /**
     * Set only by onOpen of the current generation and cleared by close, error, timeout and
     * disconnect.
     */
    private static volatile boolean connected = false;

    /**
     * Time at which the local player was first seen missing. Zero while the player is present.
     * {@link #onTick()} only disconnects once the player has been missing for {@link
     * #DISCONNECT_DEBOUNCE_MILLIS}.
     */
    private static volatile long playerNullSinceMillis = 0L;

    /**
     * Example: player missing from 1000 ms and still missing at 9000 ms gives 8000 ≥ 8000, so
     * onTick disconnects.
     */
    private static final long DISCONNECT_DEBOUNCE_MILLIS = 8_000L;

    /**
     * Connection generation counter, incremented on each connect attempt, disconnect and timeout.
     * Listener callbacks capture the generation of their attempt and do nothing once it is stale,
     * so a late callback cannot flip the connection flags or re-populate {@link #onlineModUsers}.
     */
    private static volatile int connectionGeneration = 0;

    /**
     * Start of the current connect attempt, or zero when none is in flight. It bounds how long an
     * attempt may wait for any callback.
     */
    private static volatile long connectingSinceMillis = 0L;
    private static final long CONNECT_TIMEOUT_MILLIS = 30_000L;

    private PresenceFeature() {}

    /**
     * Call once per client tick. Reconciles the connection state with the config flag, the local
     * player's presence and chat EULA acceptance.
     */
    public static void onTick() {
        var mc = Minecraft.getInstance();
        boolean playerPresentNow = mc.player != null;
        long now = System.currentTimeMillis();
        // Only the first absent tick records a timestamp, so the absence is measured from when it
        // began.
        if (playerPresentNow) {
            playerNullSinceMillis = 0L;
        } else if (playerNullSinceMillis == 0L) {
            playerNullSinceMillis = now;
        }
        boolean playerSustainedAbsent =
                !playerPresentNow
                        && playerNullSinceMillis != 0L
                        && now - playerNullSinceMillis >= DISCONNECT_DEBOUNCE_MILLIS;
        boolean shouldBeConnected =
                !playerSustainedAbsent
                        && AbdiksConfig.get().presenceEnabled
                        && ChatEula.isAccepted();
        // Bumping the generation turns late callbacks from the abandoned attempt into no-ops.
        // Clearing connecting lets the check below start a fresh attempt on this same tick.
        if (connecting
                && connectingSinceMillis > 0L
                && System.currentTimeMillis() - connectingSinceMillis
                        > CONNECT_TIMEOUT_MILLIS) {
            System.out.println(
                    "[abdiksmod-presence] connect attempt timed out after "
                            + CONNECT_TIMEOUT_MILLIS
                            + "ms with no callback - abandoning it and retrying");
            connectionGeneration++;
            connecting = false;
            connectingSinceMillis = 0L;
        }

        // An attempt still in flight also counts for disconnecting, so it is abandoned rather than
        // left to finish.
        if (shouldBeConnected && !connected && !connecting) {
            beginConnect();
        } else if (!shouldBeConnected && (connected || connecting)) {
            disconnectAndReset();
        }
    }

    /** Whether {@code uuid} is currently listed as connected to the relay. */
    public static boolean isOnline(UUID uuid) {
        // After onOpen this includes the local player.
        return onlineModUsers.containsKey(uuid);
    }

    /**
     * The RGB color of the given player's presence preset. Returns the default preset's RGB when
     * the player is not listed or sent no known color key.
     */
    public static int getColorRgb(UUID uuid) {
        return PresenceColors.rgbForKey(onlineModUsers.get(uuid));
    }

    private static void beginConnect() {
        connecting = true;
        connectingSinceMillis = System.currentTimeMillis();
        // Captured before the worker thread starts. Every listener below checks it against the
        // current generation.
        final int myGeneration = ++connectionGeneration;
        var uuid = LocalIdentity.uuid();
        var name = LocalIdentity.name();
        // Send the preset key rather than the RGB; receivers map it back through PresenceColors.
        String ourColorKey = PresenceColors.byIndex(AbdiksConfig.get().presenceColorIndex).key();
        System.out.println(
                "[AbdiksMod] PresenceFeature: connecting as name="
                        + name
                        + " LocalIdentity.uuid()="
                        + uuid);
        // Fetching the certificate and connecting run off the tick thread. The thread is a daemon,
        // so it does not keep the JVM alive.
        Thread t = new Thread(() -> {
            try {
                var cert = MojangCertificate.getOrFetch();
                // A disconnect or timeout while the certificate was fetched abandoned this attempt;
                // a connection opened now would have nobody to close it.
                if (myGeneration != connectionGeneration) return;
                long ts = System.currentTimeMillis();
                // The challenge is signed with the purpose "presence" and ts, and the same ts is
                // passed to connect.
                byte[] challengeSig =
                        MojangCertificate.signChallenge(cert.privateKey(), "presence", ts);
                client.connect(
                        uuid.toString(),
                        name,
                        ourColorKey,
                        cert.expiresAt().toEpochMilli(),
                        Base64.getEncoder().encodeToString(cert.publicKeyDer()),
                        Base64.getEncoder().encodeToString(cert.keySignatureV2()),
                        ts,
                        Base64.getEncoder().encodeToString(challengeSig),
                        new PresenceRelayClient.Listener() {
                            @Override
                            public void onOpen() {
                                if (myGeneration != connectionGeneration) return;
                                connected = true;
                                connecting = false;
                                connectingSinceMillis = 0L;
                                // List ourselves so the local player shows as online with our color.
                                onlineModUsers.put(uuid, ourColorKey);
                            }

                            @Override
                            public void onFrame(String text) {
                                if (myGeneration != connectionGeneration) return;
                                handleFrame(text);
                            }

                            @Override
                            public void onClose(int code, String reason) {
                                if (myGeneration != connectionGeneration) return;
                                connected = false;
                                connecting = false;
                                connectingSinceMillis = 0L;
                                // A closed connection lists nobody as online.
                                onlineModUsers.clear();
                            }

                            @Override
                            public void onError(Throwable t) {
                                if (myGeneration != connectionGeneration) return;
                                connected = false;
                                connecting = false;
                                connectingSinceMillis = 0L;
                            }
                        });
            } catch (MojangCertificate.IdentityException e) {
                // A failure to get an identity clears the in-flight flag, so a later tick retries.
                // Other exceptions leave connecting set until the timeout clears it.
                connecting = false;
                connectingSinceMillis = 0L;
            }
        }, "abdiksmod-presence-connect");
        t.setDaemon(true);
        t.start();
    }

    private static void disconnectAndReset() {
        // The generation is bumped before the client closes, so the current attempt's callbacks do
        // nothing from here on.
        connectionGeneration++;
        connected = false;
        connecting = false;
        connectingSinceMillis = 0L;
        onlineModUsers.clear();
        client.disconnect();
    }

    /** Decodes + applies an incoming relay frame. */
    private static void handleFrame(String jsonText) {
        try {
            JsonObject env = JsonParser.parseString(jsonText).getAsJsonObject();
            String type = env.get("type").getAsString();
            switch (type) {
                case "roster" -> {
                    // A roster replaces everything, including the local entry added in onOpen. The
                    // local player stays listed only if the roster includes it.
                    onlineModUsers.clear();
                    env.getAsJsonArray("players")
                            .forEach(
                                    e -> {
                                        JsonObject o = e.getAsJsonObject();
                                        // A missing color is stored as an empty string, which
                                        // rgbForKey maps to the default color.
                                        String color =
                                                o.has("color") ? o.get("color").getAsString() : "";
                                        onlineModUsers.put(
                                                UUID.fromString(o.get("uuid").getAsString()),
                                                color);
                                    });
                }
                case "joined" -> {
                    String color =
                            env.has("color") ? env.get("color").getAsString() : "";
                    // A repeated joined frame for the same UUID overwrites the earlier color.
                    onlineModUsers.put(UUID.fromString(env.get("uuid").getAsString()), color);
                }
                case "left" -> {
                    onlineModUsers.remove(UUID.fromString(env.get("uuid").getAsString()));
                }
                default -> {}
            }
        } catch (Exception ignored) {
            // Malformed frames are dropped.
        }
    }
}
