package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/**
 * Contract for every movable HUD element, so the HUD editor can treat them
 * uniformly.
 */
public interface HudElement {

    /** Stable key for the element's saved settings, such as its size in config.hudSizes. */
    String id();

    /** Native width and height of the element. */
    int width();
    int height();

    /** True when the element should be visible at all. */
    default boolean isEnabled() { return true; }

    /** Whether this element can be resized. */
    default boolean isResizable() { return true; }

    /** Smallest size the element may be shrunk to, in pixels. */
    default int minWidth() { return 8; }
    default int minHeight() { return 8; }

    /** Renders the element at screen position (x, y). */
    void render(GuiGraphicsExtractor context, int x, int y);

    /** Renders the element as it is previewed in the editor, at screen position (x, y). */
    void renderPreview(GuiGraphicsExtractor context, int x, int y);

    /**
     * Drawn width/height of the element, from the config size map, falling back
     * to its native size.
     */
    static int[] boxSize(HudElement el) {
        // Returns the map's own array when one is stored, so writing into the result changes the
        // config entry.
        int[] stored = AbdiksConfig.get().hudSizes.get(el.id());
        return stored != null ? stored : new int[] { el.width(), el.height() };
    }

    /**
     * Renders the element at (x, y), scaled from its native size to its chosen
     * box size when the two differ.
     */
    static void renderScaled(GuiGraphicsExtractor context, HudElement el, int x, int y) {
        int nw = el.width(), nh = el.height();
        int[] box = boxSize(el);
        // A zero or negative native size would make the scale divide by zero, and an unchanged
        // size needs no transform, so both draw directly.
        if (nw <= 0 || nh <= 0 || (box[0] == nw && box[1] == nh)) {
            el.render(context, x, y);
            return;
        }

        Matrix3x2fStack pose = context.pose();
        // Push and pop keep the translate and scale from leaking into later drawing.
        pose.pushMatrix();
        pose.translate(x, y);
        // Width and height scale independently, so the aspect ratio may change. Example: native
        // 100x20 drawn in a 150x20 box scales 1.5 horizontally and 1 vertically.
        pose.scale((float) box[0] / nw, (float) box[1] / nh);

        // Drawn at 0, 0 because the translate above already moved the origin to (x, y).
        el.render(context, 0, 0);
        pose.popMatrix();
    }

    /** Like {@link #renderScaled} but draws the element's editor preview
     *  ({@link #renderPreview}) instead of the live render. */
    static void renderPreviewScaled(GuiGraphicsExtractor context, HudElement el, int x, int y) {
        int nw = el.width(), nh = el.height();
        int[] box = boxSize(el);
        if (nw <= 0 || nh <= 0 || (box[0] == nw && box[1] == nh)) {
            el.renderPreview(context, x, y);
            return;
        }

        Matrix3x2fStack pose = context.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale((float) box[0] / nw, (float) box[1] / nh);

        el.renderPreview(context, 0, 0);
        pose.popMatrix();
    }
}
