/*
 * Keeps a relay connection open for sharing X/Y/Z player scales, and caches the scales other
 * players report through it. The tick loop calls onTick, which decides from debounced player
 * presence, the config flag and EULA acceptance whether to start a connect or tear the link down.
 * Each connect runs on a daemon thread whose listener callbacks update the volatile flags and the
 * concurrent scale map. A generation counter lets callbacks from an abandoned attempt see that
 * they are stale. Rendering asks getEffectiveScale, which reads config for the local player and
 * the cached map for everyone else.
 */
package com.dordevia.abdiksmod.feature.playersize;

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
 * Shares each player's X/Y/Z scale with other abdiksmod users. Owns the WebSocket lifecycle to
 * the size relay.
 *
 * <p>Stays connected while the player-size feature is enabled, the chat EULA is accepted and the
 * local player is present (with a short debounce for brief absences). Disconnects when any of
 * these become false, and reconnects on a later tick once they hold again.
 *
 * <p>The local player's own scale comes from {@link AbdiksConfig}; other players' scales come from
 * the relay's roster and joined/left frames.
 */
public final class PlayerSizeFeature {

    /**
     * One client instance serves every connect attempt, and disconnectAndReset closes the link
     * through it.
     */
    private static final PlayerSizeRelayClient client = new PlayerSizeRelayClient();

    /** Populated by incoming roster + joined/left messages. Keys are player UUIDs. */
    private static final Map<UUID, float[]> otherPlayerScales = new ConcurrentHashMap<>();

    /**
     * True from beginConnect until onOpen, onClose, onError, a certificate failure or the timeout,
     * and it blocks a second attempt from starting meanwhile.
     */
    private static volatile boolean connecting = false;

    private static volatile boolean connected = false;

    /**
     * Zero while the local player is present; otherwise the time the player was first seen
     * missing.
     */
    private static volatile long playerNullSinceMillis = 0L;

    /**
     * For example, if the player vanishes at t=1000 ms, ticks from t=9000 ms on treat the player
     * as absent and disconnect.
     */
    private static final long DISCONNECT_DEBOUNCE_MILLIS = 8_000L;

    /**
     * Bumped on each attempt, disconnect and timeout; listener callbacks compare their captured
     * value against it and return early once it has moved on.
     */
    private static volatile int connectionGeneration = 0;

    /**
     * Start time of the current attempt, or 0 when none is pending; the timeout check requires a
     * non-zero value.
     */
    private static volatile long connectingSinceMillis = 0L;
    private static final long CONNECT_TIMEOUT_MILLIS = 30_000L;

    private PlayerSizeFeature() {}

    public static void onTick() {
        var mc = Minecraft.getInstance();
        boolean playerPresentNow = mc.player != null;
        long now = System.currentTimeMillis();
        if (playerPresentNow) {
            playerNullSinceMillis = 0L;
        } else if (playerNullSinceMillis == 0L) {
            // Only the first missing tick records the time, so the measured gap keeps growing
            // across later missing ticks.
            playerNullSinceMillis = now;
        }
        boolean playerSustainedAbsent =
                !playerPresentNow
                        && playerNullSinceMillis != 0L
                        && now - playerNullSinceMillis >= DISCONNECT_DEBOUNCE_MILLIS;
        boolean shouldBeConnected =
                !playerSustainedAbsent
                        && AbdiksConfig.get().playerSizeEnabled
                        && ChatEula.isAccepted();
        // For example, an attempt started at t=0 with no callback is abandoned on the first tick
        // after t=30000 ms, and the check further down can start a fresh attempt on that same
        // tick.
        if (connecting
                && connectingSinceMillis > 0L
                && System.currentTimeMillis() - connectingSinceMillis
                        > CONNECT_TIMEOUT_MILLIS) {
            System.out.println(
                    "[abdiksmod-playersize] connect attempt timed out after "
                            + CONNECT_TIMEOUT_MILLIS
                            + "ms with no callback - abandoning it and retrying");
            // Advancing the generation turns any late callback from the abandoned attempt into a
            // no-op.
            connectionGeneration++;
            connecting = false;
            connectingSinceMillis = 0L;
        }

        // Connecting and disconnecting are mutually exclusive per tick, and nothing is done while
        // the state already matches.
        if (shouldBeConnected && !connected && !connecting) {
            beginConnect();
        } else if (!shouldBeConnected && (connected || connecting)) {
            disconnectAndReset();
        }
    }

    /**
     * Returns the latest scale received from the relay for the given player UUID, or {@code null}
     * if none cached. For the local player, use {@link #getEffectiveScale}.
     */
    public static float[] getScale(UUID uuid) {
        return otherPlayerScales.get(uuid);
    }

    /**
     * Returns the scale that should drive rendering for the given player UUID, using the values
     * from {@link AbdiksConfig} when the UUID is the local player. Returns {@code null} when no
     * non-identity scale applies.
     */
    public static float[] getEffectiveScale(UUID uuid) {
        if (uuid == null) return null;
        var mc = Minecraft.getInstance();
        // When mc.player is null, every UUID goes down the remote branch.
        boolean isLocalPlayer = mc.player != null && uuid.equals(mc.player.getUUID());
        float scaleX;
        float scaleY;
        float scaleZ;
        if (isLocalPlayer) {
            // With the feature off, the local player renders at normal size even if scales are
            // stored in config.
            if (!AbdiksConfig.get().playerSizeEnabled) return null;
            var cfg = AbdiksConfig.get();
            scaleX = cfg.playerSizeScaleX;
            scaleY = cfg.playerSizeScaleY;
            scaleZ = cfg.playerSizeScaleZ;
        } else {
            float[] remote = otherPlayerScales.get(uuid);
            if (remote == null) return null;
            scaleX = remote[0];
            scaleY = remote[1];
            scaleZ = remote[2];
        }
        // Identity scale yields null so callers can skip scaling; the comparison is exact, so
        // 1.0001f still returns an array.
        if (scaleX == 1.0f && scaleY == 1.0f && scaleZ == 1.0f) return null;
        // A fresh array is returned, so callers never hold the cached remote array or write into
        // config.
        return new float[] {scaleX, scaleY, scaleZ};
    }

    /**
     * Stores the local player's scale in {@link AbdiksConfig} and saves it. Nothing is sent to the
     * relay here.
     */
    public static void setOwnScale(float scaleX, float scaleY, float scaleZ) {
        var cfg = AbdiksConfig.get();
        cfg.playerSizeScaleX = scaleX;
        cfg.playerSizeScaleY = scaleY;
        cfg.playerSizeScaleZ = scaleZ;
        // This class sends the local scale to the relay only inside connect, using the values
        // captured when the attempt began.
        cfg.save();
    }

    private static void beginConnect() {
        connecting = true;
        connectingSinceMillis = System.currentTimeMillis();
        // The pre-increment gives this attempt its own generation, which the listener captures
        // below.
        final int myGeneration = ++connectionGeneration;
        var uuid = LocalIdentity.uuid();
        var name = LocalIdentity.name();
        var cfg = AbdiksConfig.get();
        // The scales are read on the calling thread before the worker thread starts, so the
        // connect sends this snapshot.
        final float ownScaleX = cfg.playerSizeScaleX;
        final float ownScaleY = cfg.playerSizeScaleY;
        final float ownScaleZ = cfg.playerSizeScaleZ;

        Thread t = new Thread(() -> {
            try {
                var cert = MojangCertificate.getOrFetch();
                long ts = System.currentTimeMillis();
                // The same ts is signed here and passed to connect, and the signed challenge
                // carries the "size" label.
                byte[] challengeSig = MojangCertificate.signChallenge(cert.privateKey(), "size", ts);
                client.connect(
                        uuid.toString(),
                        name,
                        ownScaleX,
                        ownScaleY,
                        ownScaleZ,
                        cert.expiresAt().toEpochMilli(),
                        Base64.getEncoder().encodeToString(cert.publicKeyDer()),
                        Base64.getEncoder().encodeToString(cert.keySignatureV2()),
                        ts,
                        Base64.getEncoder().encodeToString(challengeSig),
                        new PlayerSizeRelayClient.Listener() {
                            @Override
                            public void onOpen() {
                                // A stale open changes nothing, so an abandoned attempt can never
                                // mark the feature connected.
                                if (myGeneration != connectionGeneration) return;
                                connected = true;
                                connecting = false;
                                connectingSinceMillis = 0L;
                            }

                            @Override
                            public void onFrame(String text) {
                                handleFrame(text);
                            }

                            @Override
                            public void onClose(int code, String reason) {
                                if (myGeneration != connectionGeneration) return;
                                connected = false;
                                connecting = false;
                                connectingSinceMillis = 0L;
                                // Unlike onError, a close drops all cached remote scales.
                                otherPlayerScales.clear();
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
                // Resetting the flags lets the next tick retry after a certificate failure.
                connecting = false;
                connectingSinceMillis = 0L;
            }
        }, "abdiksmod-size-connect");
        // As a daemon, this thread does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    private static void disconnectAndReset() {
        // The generation advances before the flags and map are reset, so callbacks already in
        // flight see themselves as stale.
        connectionGeneration++;
        connected = false;
        connecting = false;
        connectingSinceMillis = 0L;
        otherPlayerScales.clear();
        client.disconnect();
    }

    private static void handleFrame(String jsonText) {
        try {
            JsonObject env = JsonParser.parseString(jsonText).getAsJsonObject();
            String type = env.get("type").getAsString();
            switch (type) {
                case "roster" -> {
                    // A roster replaces the whole map rather than merging into it.
                    otherPlayerScales.clear();
                    env.getAsJsonArray("players")
                            .forEach(
                                    e -> {
                                        JsonObject o = e.getAsJsonObject();
                                        otherPlayerScales.put(
                                                UUID.fromString(o.get("uuid").getAsString()),
                                                new float[] {
                                                    o.get("scaleX").getAsFloat(),
                                                    o.get("scaleY").getAsFloat(),
                                                    o.get("scaleZ").getAsFloat()
                                                });
                                    });
                }
                // A joined frame adds an entry or overwrites an existing one for the same UUID.
                case "joined" -> {
                    otherPlayerScales.put(
                            UUID.fromString(env.get("uuid").getAsString()),
                            new float[] {
                                env.get("scaleX").getAsFloat(),
                                env.get("scaleY").getAsFloat(),
                                env.get("scaleZ").getAsFloat()
                            });
                }
                case "left" -> {
                    otherPlayerScales.remove(UUID.fromString(env.get("uuid").getAsString()));
                }
                // Unknown frame types are ignored. A missing field or bad UUID throws and drops
                // the frame, but roster entries stored before the failure remain after the clear.
                default -> {}
            }
        } catch (Exception ignored) {
            // Malformed frames are dropped.
        }
    }
}
