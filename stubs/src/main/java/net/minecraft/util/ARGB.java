// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.util;

/** Channels of a packed 0xAARRGGBB colour. */
public final class ARGB {
    private ARGB() {
    }

    public static int red(int color) {
        return (color >> 16) & 0xFF;
    }

    public static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }
}
