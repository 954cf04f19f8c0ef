// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

/** Plain fixed-width font: every visible character is 6 px wide, a line is 9 px high. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    /** How world text is depth-tested. */
    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    /** Width in pixels; a '§' code pair takes no room. */
    public int width(String text) {
        if (text == null) return 0;
        int chars = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            chars++;
        }
        return chars * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }
}
