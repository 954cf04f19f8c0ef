// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.util;

/** Float maths helpers. */
public final class Mth {
    private Mth() {
    }

    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }
}
