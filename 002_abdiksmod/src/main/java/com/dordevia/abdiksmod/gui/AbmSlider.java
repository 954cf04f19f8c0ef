package com.dordevia.abdiksmod.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Flat, rectangle-only slider that draws nothing outside its own bounds.
 *
 * <p>Stateless: callers own the value and the hover state, call {@link #draw}
 * to paint, and {@link #valueAt} to convert a mouse x into a value for drag/click.
 */
public final class AbmSlider {
    private AbmSlider() {
    }

    private static final int INSET = 1;
    private static final int KNOB_WIDTH = 2;

    // Slider palette.
    private static final int TRACK = 0xFF20202C;
    private static final int TRACK_HOVER = 0xFF2A2A3C;
    private static final int FILL = 0xFF3E2A66;
    private static final int FILL_HOVER = 0xFF4C3480;
    private static final int KNOB = AbmTheme.ACCENT_SOFT;
    private static final int TEXT = AbmTheme.TEXT;

    /** Draw the slider into a {@code width} x {@code height} box at ({@code x}, {@code y}). */
    public static void draw(GuiGraphicsExtractor context, Font font, int x, int y, int width, int height,
                            String label, int value, int min, int max, boolean hovered) {
        int trackTop = y + INSET;
        int trackBottom = y + height - INSET;

        context.fill(x, trackTop, x + width, trackBottom, hovered ? TRACK_HOVER : TRACK);

        // The knob travels width - 2 px. Example: width 100 with value 50 of 0..100 gives progress
        // 49.
        int progress = (int) Math.round(fraction(value, min, max) * (width - 2 * INSET));
        // The fill runs to 2 px past progress, covering the knob's span.
        context.fill(x, trackTop, x + INSET + progress + INSET, trackBottom, hovered ? FILL_HOVER : FILL);
        // The knob is 2 px wide, so at max (progress = width - 2) it ends exactly at x + width and
        // stays in bounds.
        context.fill(x + progress, trackTop, x + progress + KNOB_WIDTH, trackBottom, KNOB);

        context.text(font, Component.literal(label + ": " + value), x + 4, y + 3, TEXT);
    }

    /** The value the slider would hold at horizontal position {@code mouseX}, clamped to [min, max]. */
    public static int valueAt(int mouseX, int x, int width, int min, int max) {
        int travel = width - 2 * INSET;
        // The divisor is at least 1, so a slider 2 px wide or narrower cannot divide by zero.
        double clamped = Math.max(0.0, Math.min(1.0, (double) (mouseX - x) / Math.max(1, travel)));
        // Rounds to the nearest integer. An inverted range returns values between max and min.
        return min + (int) Math.round(clamped * (max - min));
    }

    private static double fraction(int value, int min, int max) {
        // An empty or inverted range draws as empty, avoiding division by zero.
        if (max <= min) {
            return 0.0;
        }
        double f = (double) (value - min) / (max - min);
        return Math.max(0.0, Math.min(1.0, f));
    }
}
