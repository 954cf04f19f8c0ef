/*
 * Keeps a tick counter that onServerPacket resets to 0 and onTick advances; onTick sets it to -1
 * while there is no player or connection. isStalled compares the counter with the threshold, and
 * getStallSecondsPrecise measures from the wall-clock time of the last packet for finer precision
 * than whole ticks.
 */
package com.dordevia.abdiksmod.feature;

import net.minecraft.client.Minecraft;

/**
 * The network half of the "zZzZz" stall timer: the server sends the time every second and answers
 * the ping {@link TpsLagFeature} sends every second, so when neither has arrived for
 * {@link #STALL_TICKS} client ticks the connection counts as stalled. The stall is timed from the
 * last packet that did arrive. Everything resets while not connected.
 */
public final class ConnectionStallFeature {
    private ConnectionStallFeature() {}

    /** 1.5 s of client ticks: longer than the one-second gap between the server's regular packets. */
    private static final int STALL_TICKS = 30;

    /** Client ticks since the last server packet; -1 while not connected. */
    private static int ticksSincePacket = -1;
    private static long lastPacketAtMillis = 0L;

    /** A regular server packet arrived (ConnectionStallPacketMixin). */
    public static void onServerPacket() {
        ticksSincePacket = 0;
        lastPacketAtMillis = System.currentTimeMillis();
    }

    public static void onTick() {
        Minecraft client = Minecraft.getInstance();
        // No player or no connection means not connected, so the counter goes back to -1 and no
        // stall can be reported.
        if (client.player == null || client.getConnection() == null) {
            ticksSincePacket = -1;
            return;
        }
        // Joining counts as traffic, so the first stall can only start a full window later.
        if (ticksSincePacket < 0) {
            onServerPacket();
        } else {
            ticksSincePacket++;
        }
    }

    public static boolean isStalled() {
        // At 20 ticks a second, 30 ticks without a packet is 1.5 s; the -1 used while disconnected
        // is below the threshold, so that state never counts as stalled.
        return ticksSincePacket >= STALL_TICKS;
    }

    /** Seconds since the last server packet while stalled, else 0. */
    public static double getStallSecondsPrecise() {
        // Uses wall-clock milliseconds instead of the tick count, so the reading keeps rising
        // between ticks.
        return isStalled() ? (System.currentTimeMillis() - lastPacketAtMillis) / 1000.0 : 0.0;
    }
}
