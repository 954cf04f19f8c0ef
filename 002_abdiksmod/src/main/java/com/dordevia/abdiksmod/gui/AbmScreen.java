package com.dordevia.abdiksmod.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base class for every ABM screen. Provides themed rendering helpers
 * with a flat, rectangle-only look.
 */
public abstract class AbmScreen extends Screen {
    protected AbmScreen(Component title) {
        super(title);
    }

    protected static final int HEADER_HEIGHT = 16;

    /** Full-screen themed backdrop: dark vertical gradient + slim header bar with an accent tick and title. */
    protected void renderAbmBackground(GuiGraphicsExtractor context) {
        context.fillGradient(0, 0, width, height, AbmTheme.BACKDROP_TOP, AbmTheme.BACKDROP_BOTTOM);
        context.fill(0, 0, width, HEADER_HEIGHT, AbmTheme.HEADER_BG);
        context.fill(0, HEADER_HEIGHT, width, HEADER_HEIGHT + 1, AbmTheme.ACCENT);
        // Accent tick, 3 px wide, spanning y 4 to 12 inside the 16 px header.
        context.fill(6, 4, 9, HEADER_HEIGHT - 4, AbmTheme.ACCENT_SOFT);
        context.centeredText(font, title, width / 2, 4, AbmTheme.TEXT);
    }

    /** Same dark vertical gradient as {@link #renderAbmBackground} without the header bar. */
    protected void renderAbmBackdrop(GuiGraphicsExtractor context) {
        context.fillGradient(0, 0, width, height, AbmTheme.BACKDROP_TOP, AbmTheme.BACKDROP_BOTTOM);
    }

    /** Truncate a string (appending "...") so it fits within maxWidth pixels, using the current font. */
    protected String trimToWidth(String text, int maxWidth) {
        // A non-positive width yields an empty string rather than an ellipsis.
        if (maxWidth <= 0) return "";
        if (font.width(text) <= maxWidth) return text;
        // One character is dropped per pass until text plus "..." fits. If "..." alone is wider
        // than maxWidth, s empties and "..." is returned anyway.
        String s = text;
        while (!s.isEmpty() && font.width(s + "...") > maxWidth) s = s.substring(0, s.length() - 1);
        return s + "...";
    }

    /**
     * Restrict a vanilla {@link EditBox} to non-negative whole numbers. Any non-digit
     * character is stripped on every edit.
     */
    protected EditBox digitsOnly(EditBox box) {
        box.setResponder(text -> {
            // \D removes every non-digit, including a minus sign, so the value is never negative.
            // It may be empty.
            String digits = text.replaceAll("\\D", "");
            // The equality check stops further rewriting if setValue calls the responder again.
            if (!digits.equals(text)) box.setValue(digits);
        });
        return box;
    }

    /** Bordered, filled panel rectangle. */
    protected void renderAbmCard(GuiGraphicsExtractor context, int x0, int y0, int x1, int y1) {
        context.fill(x0, y0, x1, y1, AbmTheme.PANEL_BG);
        AbmTheme.border(context, x0, y0, x1, y1, AbmTheme.BORDER);
    }
}
