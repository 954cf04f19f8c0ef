// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.util;

/** Misc helpers. */
public final class Util {
    private Util() {
    }

    /** Monotonic milliseconds. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
