// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.util;

/** Float maths helpers. */
public final class Mth {
    private Mth() {
    }

    public static float sin(float value) {
        // Exact Math.sin here; Minecraft's reads a 65536-entry lookup table instead.
        return (float) Math.sin(value);
    }

    /** Hue, saturation and value in 0..1 to 0xRRGGBB. */
    public static int hsvToRgb(float hue, float saturation, float value) {
        float h = (hue - (float) Math.floor(hue)) * 6.0f;
        int sector = (int) h % 6;
        float f = h - (int) h;
        float p = value * (1 - saturation), q = value * (1 - f * saturation), t = value * (1 - (1 - f) * saturation);
        float[][] rgb = {{value, t, p}, {q, value, p}, {p, value, t}, {p, q, value}, {t, p, value}, {value, p, q}};
        float[] c = rgb[sector];
        return (Math.round(c[0] * 255) << 16) | (Math.round(c[1] * 255) << 8) | Math.round(c[2] * 255);
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }
}
