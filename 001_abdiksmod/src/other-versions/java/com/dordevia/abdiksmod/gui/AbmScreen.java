package com.dordevia.abdiksmod.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The shared shell for the mod's screens; individual screens draw their own buttons/fields on top.
 */
public abstract class AbmScreen extends Screen {
    /**
     * The header is 16 px tall; the subclasses place their first widgets relative to it.
     */
    protected static final int HEADER_HEIGHT = 16;

    protected AbmScreen(Component title) {
        super(title);
    }

    /** Solid header bar with a small accent square and the screen title, on a gradient backdrop. */
    protected void renderAbmBackground(GuiGraphicsExtractor context) {
        // Gradient backdrop.
        context.fillGradient(0, 0, this.width, this.height, AbmTheme.BACKDROP_TOP, AbmTheme.BACKDROP_BOTTOM);
        // Header strip.
        context.fill(0, 0, this.width, HEADER_HEIGHT, AbmTheme.HEADER_BG);
        // One-pixel accent line directly under the header, covering y from HEADER_HEIGHT to
        // HEADER_HEIGHT + 1.
        context.fill(0, HEADER_HEIGHT, this.width, HEADER_HEIGHT + 1, AbmTheme.ACCENT);
        // Accent square at the left.
        context.fill(6, 4, 9, HEADER_HEIGHT - 4, AbmTheme.ACCENT_SOFT);
        // Centered title.
        context.centeredText(this.font, this.title, this.width / 2, 4, AbmTheme.TEXT);
    }

    /** Backdrop only, without the header strip and title. */
    protected void renderAbmBackdrop(GuiGraphicsExtractor context) {
        // These are the same gradient colours as renderAbmBackground, so screens using either
        // method match; change both together.
        context.fillGradient(0, 0, this.width, this.height, AbmTheme.BACKDROP_TOP, AbmTheme.BACKDROP_BOTTOM);
    }

    /** A subtle raised card behind a detail area. */
    protected void renderAbmCard(GuiGraphicsExtractor context, int x0, int y0, int x1, int y1) {
        context.fill(x0, y0, x1, y1, AbmTheme.PANEL_BG);
        AbmTheme.border(context, x0, y0, x1, y1, AbmTheme.BORDER);
    }
}
