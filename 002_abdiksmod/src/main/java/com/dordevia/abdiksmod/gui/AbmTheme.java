package com.dordevia.abdiksmod.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Central colour palette + flat rectangle primitives shared by every ABM screen/row. */
public final class AbmTheme {
    /**
     * Holds only constants and static helpers; never instantiated.
     */
    private AbmTheme() {}

    /** Background gradient (vertical) behind the panel content. */
    public static final int BACKDROP_TOP = 0xF00B0B11;
    /**
     * Colours are 0xAARRGGBB. Alpha 0xF0 leaves the backdrop slightly translucent.
     */
    public static final int BACKDROP_BOTTOM = 0xF015151F;

    /** Title-bar strip behind a screen's header. */
    public static final int HEADER_BG = 0xFF16161F;

    /** Accent colours used on title ticks and dividers. */
    public static final int ACCENT = 0xFF9147FF;
    public static final int ACCENT_SOFT = 0xFFC77DFF;

    /** Row card fill: idle / hovered. */
    public static final int PANEL_BG = 0xFF1B1B26;
    public static final int PANEL_BG_HOVER = 0xFF2A2A3C;

    /** Fill + border of a disabled row. */
    public static final int PANEL_BG_DISABLED = 0xFF141419;
    public static final int BORDER_DISABLED = 0xFF26262F;

    /** Card / panel outline. */
    public static final int BORDER = 0xFF3A3A52;

    /** Primary text. */
    public static final int TEXT = 0xFFE6E6EE;
    /** Secondary text. */
    public static final int TEXT_DIM = 0xFF9A9AA8;

    /** Draw a 1 px border (four pure rectangles). */
    public static void border(GuiGraphicsExtractor ctx, int x0, int y0, int x1, int y1, int color) {
        // Top and bottom span the full width. The sides skip the corner rows so no pixel is
        // painted twice. The right and bottom edges are exclusive.
        ctx.fill(x0, y0, x1, y0 + 1, color);
        ctx.fill(x0, y1 - 1, x1, y1, color);
        ctx.fill(x0, y0 + 1, x0 + 1, y1 - 1, color);
        ctx.fill(x1 - 1, y0 + 1, x1, y1 - 1, color);
    }
}
