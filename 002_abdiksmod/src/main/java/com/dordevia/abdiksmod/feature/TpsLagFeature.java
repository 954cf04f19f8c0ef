package com.dordevia.abdiksmod.feature;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.ping.ServerboundPingRequestPacket;
import net.minecraft.util.Util;

/**
 * Lag indicator state for the HUD.
 *
 * <p><b>TPS tracking</b>: estimates the server tick rate from the arrival times of time-update
 * packets.
 *
 * <p><b>Ping tracking</b>: sends a {@link ServerboundPingRequestPacket} carrying a
 * {@link Util#getMillis()} timestamp once per second and measures the round trip when the
 * echoed timestamp comes back.
 *
 * <p><b>Stall detection</b>: a stall is reported once low TPS or high ping has lasted
 * continuously for {@link #SUSTAINED_MILLIS}.
 */
public class TpsLagFeature {

    // ---------------------------------------------------------------------------
    // Thresholds
    // ---------------------------------------------------------------------------

    private static final double LOW_TPS_THRESHOLD        = 10.0;
    private static final int    HIGH_PING_THRESHOLD_MILLIS = 500;

    /**
     * How long a spike condition must remain continuously true before it counts as a stall
     * (1 second), so brief dips and single slow pings are ignored.
     */
    private static final long SUSTAINED_MILLIS = 1000L;

    // ---------------------------------------------------------------------------
    // Ping timing
    // ---------------------------------------------------------------------------

    /** How often to send a ping request (1 second). */
    private static final long PING_INTERVAL_MILLIS = 1000L;

    // ---------------------------------------------------------------------------
    // TPS state
    // ---------------------------------------------------------------------------

    /** {@code System.currentTimeMillis()} of the previous time packet — 0 = not yet received. */
    private static long prevSetTimeMillis = 0L;

    /**
     * Current estimated TPS. Starts at 20 (healthy). Updated by incoming time packets.
     */
    private static volatile double currentTps = 20.0;

    // ---------------------------------------------------------------------------
    // Ping state
    // ---------------------------------------------------------------------------

    /** Last round-trip latency in milliseconds (0 until measured). Updated by pong handler. */
    private static volatile int currentPingMillis = 0;

    /** Timestamp of when we last sent a ping request. */
    private static long lastPingSentAtMillis = 0L;

    // ---------------------------------------------------------------------------
    // Sustained-spike timers
    // ---------------------------------------------------------------------------

    /**
     * Millis when the current spike condition (low TPS or high ping) first became true.
     * -1 means the spike is not currently active.
     */
    private static long spikeStartedAtMillis = -1L;

    /**
     * Millis at which the spike was confirmed as sustained ({@link #SUSTAINED_MILLIS} after
     * {@link #spikeStartedAtMillis}). -1 means the spike is not yet sustained (or not active).
     */
    private static long stallConfirmedAtMillis = -1L;

    // ---------------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------------

    /**
     * Called every client tick. Handles ping sending and spike sustain tracking; resets all
     * state while not connected. TPS is computed in {@link #onSetTimePacket()}.
     */
    public static void onTick() {
        Minecraft client = Minecraft.getInstance();
        // Resetting while disconnected stops TPS, ping and stall state from carrying over to the
        // next connection.
        if (client.player == null || client.getConnection() == null) {
            reset();
            return;
        }

        // System time drives scheduling and stalls; the ping payload uses Util.getMillis() because
        // onPongResponse subtracts from that same clock.
        long now = System.currentTimeMillis();

        // Send ping request every PING_INTERVAL_MILLIS with a Util.getMillis() timestamp.
        if (now - lastPingSentAtMillis >= PING_INTERVAL_MILLIS) {
            lastPingSentAtMillis = now;
            client.getConnection().send(new ServerboundPingRequestPacket(Util.getMillis()));
        }

        // Sustain tracker — a condition counts as a stall only once it has been continuously
        // true for SUSTAINED_MILLIS.
        boolean spiked = currentTps < LOW_TPS_THRESHOLD
            || currentPingMillis > HIGH_PING_THRESHOLD_MILLIS;
        if (spiked) {
            // Keeps the earliest start while the spike lasts, which getStallSecondsPrecise
            // measures from.
            if (spikeStartedAtMillis == -1L) {
                spikeStartedAtMillis = now;
            }
            if (stallConfirmedAtMillis == -1L
                && (now - spikeStartedAtMillis) >= SUSTAINED_MILLIS) {
                stallConfirmedAtMillis = now;
            }
        } else {
            // A single tick without a spike clears both timers, so the sustain window starts over.
            spikeStartedAtMillis = -1L;
            stallConfirmedAtMillis = -1L;
        }
    }

    /**
     * Called when a time-update packet is received. Assuming one such packet per 20 server
     * ticks, the TPS estimate is {@code 20000 / delta_ms}: a 1000 ms gap gives 20 TPS,
     * a 2000 ms gap gives 10 TPS.
     */
    public static void onSetTimePacket() {
        long now = System.currentTimeMillis();

        // The first packet after a reset only records its time; there is no gap to measure yet.
        if (prevSetTimeMillis != 0L) {
            long deltaMs = now - prevSetTimeMillis;
            // +1 guard against zero-delta on quick successive packets
            double instantTps = 20000.0 / (deltaMs + 1);
            // Clamp to [0, 20]
            currentTps = Math.max(0.0, Math.min(20.0, instantTps));
        }

        prevSetTimeMillis = now;
    }

    /**
     * Called when a pong response is received; computes round-trip latency from the timestamp
     * sent with the ping request.
     */
    public static void onPongResponse(long echoedTimeMillis) {
        // Util.getMillis() is the clock the request was stamped with in onTick.
        long roundTrip = Util.getMillis() - echoedTimeMillis;

        // Sanity guard — if the echoed timestamp is in the future something is wrong
        if (roundTrip >= 0L) {
            currentPingMillis = (int) roundTrip;
        }
    }

    // ---------------------------------------------------------------------------
    // Query API
    // ---------------------------------------------------------------------------

    /**
     * {@code true} once a low-TPS or high-ping condition has been continuously true for
     * at least {@link #SUSTAINED_MILLIS}.
     */
    public static boolean isStalled() {
        return stallConfirmedAtMillis != -1L;
    }

    /**
     * Returns how long the current (sustained) stall has been active, in seconds.
     * Only meaningful while {@link #isStalled()} is {@code true}; returns 0.0 otherwise.
     *
     * <p>The counter starts from when the spike <em>first</em> appeared, not from when it
     * was confirmed — so once the 1-second sustain window passes, the displayed elapsed
     * time already reads ~1.0 s and keeps climbing from there.
     */
    public static double getStallSecondsPrecise() {
        if (stallConfirmedAtMillis == -1L) return 0.0;
        // Since confirmation comes at least SUSTAINED_MILLIS after the start, this reads at least
        // 1.0 once stalled.
        return (System.currentTimeMillis() - spikeStartedAtMillis) / 1000.0;
    }

    private static void reset() {
        // Cleared so the first time packet after reconnecting does not measure across the
        // disconnected gap.
        prevSetTimeMillis  = 0L;
        currentTps         = 20.0;
        currentPingMillis  = 0;
        lastPingSentAtMillis   = 0L;
        spikeStartedAtMillis   = -1L;
        stallConfirmedAtMillis = -1L;
    }
}
