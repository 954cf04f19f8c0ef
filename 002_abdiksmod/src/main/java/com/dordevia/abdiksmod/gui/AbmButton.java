/*
 * Supplies a themed replacement for the vanilla button. The static create call returns a builder
 * holding the label, callback and bounds, and build constructs the button. The overridden render
 * method draws fill, border and a centred label from the theme colours, choosing them by active
 * and hover state.
 */
package com.dordevia.abdiksmod.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * The flat, themed button every ABM screen uses in place of the vanilla one:
 * {@code AbmButton.create(label, action).bounds(x, y, w, h).build()}.
 */
public class AbmButton extends Button {

    /**
     * Protected so only the builder or a subclass creates one; it passes straight through to the
     * vanilla constructor.
     */
    protected AbmButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress);
    }

    public static Builder create(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** Panel fill with a 1 px border; the border turns accent while hovered, everything dims while inactive. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float partialTick) {
        // Right and bottom edges are exclusive: a button at x 10 with width 100 fills up to x 110.
        int x0 = getX(), y0 = getY(), x1 = x0 + width, y1 = y0 + height;
        // An inactive button never shows hover, even with the mouse over it.
        boolean hovered = active && isMouseOver(mouseX, mouseY);
        // Inactive is checked before hover, though hovered is already false when inactive.
        context.fill(x0, y0, x1, y1, !active ? AbmTheme.PANEL_BG_DISABLED : hovered ? AbmTheme.PANEL_BG_HOVER : AbmTheme.PANEL_BG);
        AbmTheme.border(context, x0, y0, x1, y1, !active ? AbmTheme.BORDER_DISABLED : hovered ? AbmTheme.ACCENT : AbmTheme.BORDER);
        // The label is placed (height - 8) / 2 from the top to centre an 8 px text line; e.g. a 20
        // px button draws it 6 px down.
        context.centeredText(Minecraft.getInstance().font, getMessage(), x0 + width / 2, y0 + (height - 8) / 2,
                active ? AbmTheme.TEXT : AbmTheme.TEXT_DIM);
    }

    /** Same shape as the vanilla builder, building an {@link AbmButton}. */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        /**
         * Without a bounds call the button sits at 0,0 and is 150 by 20.
         */
        private int x, y, width = 150, height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * The builder can be reused; each build returns a new button with the current values.
         */
        public AbmButton build() {
            return new AbmButton(x, y, width, height, message, onPress);
        }
    }
}
