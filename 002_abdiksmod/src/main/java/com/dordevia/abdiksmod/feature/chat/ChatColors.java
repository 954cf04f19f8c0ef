package com.dordevia.abdiksmod.feature.chat;

/**
 * Fixed preset colour list for chat. The picker cycles through these on
 * click instead of offering a custom colour input.
 */
public final class ChatColors {
    /**
     * rgb is a 24-bit 0xRRGGBB value with no alpha byte.
     */
    public record Preset(String label, int rgb) {}

    public static final Preset[] PRESETS = {
            new Preset("Yellow",   0xFFFF55),
            new Preset("Red",      0xFF5555),
            new Preset("Orange",   0xFFAA00),
            new Preset("Gold",     0xFFD700),
            new Preset("Lime",     0x55FF55),
            new Preset("Mint",     0x55FFAA),
            new Preset("Cyan",     0x55FFFF),
            new Preset("Sky Blue", 0x5599FF),
            new Preset("Purple",   0xAA55FF),
            new Preset("Pink",     0xFF55FF),
            new Preset("Rose",     0xFF77AA),
            new Preset("White",    0xFFFFFF),
    };

    public static final int DEFAULT_INDEX = 0;

    private ChatColors() {}

    public static Preset byIndex(int index) {
        // Any index outside 0..PRESETS.length-1 resolves to the default preset (Yellow) instead of
        // throwing.
        if (index < 0 || index >= PRESETS.length) return PRESETS[DEFAULT_INDEX];
        return PRESETS[index];
    }

    /** Next preset index, wrapping around - lets the screen cycle on each click. */
    public static int nextIndex(int currentIndex) {
        // Wraps 11 back to 0. A negative input can give a negative result, e.g. -5 gives -4, which
        // byIndex then maps to the default.
        return (currentIndex + 1) % PRESETS.length;
    }

    /** Just the rgb value for an index; out-of-range indices fall back to the default preset. */
    public static int rgbForIndex(int index) {
        return byIndex(index).rgb();
    }
}
