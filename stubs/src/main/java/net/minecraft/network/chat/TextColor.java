// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** An RGB text colour. */
public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb);
    }

    /** The colour of a legacy colour code, or null for a format code. */
    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        Integer rgb = formatting.getColor();
        return rgb == null ? null : new TextColor(rgb);
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor other && other.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    /**
     * Always the #RRGGBB form here; the game prints a legacy colour by its name instead.
     */
    @Override
    public String toString() {
        return String.format("#%06X", value);
    }
}
