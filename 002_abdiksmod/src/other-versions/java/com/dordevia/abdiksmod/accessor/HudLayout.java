package com.dordevia.abdiksmod.accessor;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.gui.HudElement;

/**
 * The runtime source of truth for HUD element positions: each element's persisted
 * position with a default fallback.
 */
public final class HudLayout {
    private HudLayout() {}

    /** [x, y] for the element, persisted or the given default. */
    public static int[] resolve(String elementId, int defaultX, int defaultY) {
        int[] pos = AbdiksConfig.get().hudPositions.get(elementId);
        // The default is a fresh array on each call.
        return pos != null ? pos : new int[] {defaultX, defaultY};
    }

    /**
     * [x, y] for the element, clamped so that its whole box stays on screen.
     */
    public static int[] resolve(HudElement element, int defaultX, int defaultY) {
        int[] pos = resolve(element.id(), defaultX, defaultY);
        int[] box = HudElement.boxSize(element);
        int screenWidth = ScreenSize.width();
        int screenHeight = ScreenSize.height();
        // max(0, ...) is applied last, so an element wider than the screen pins to 0. Example:
        // screen 320, box 100, stored x 300 gives 220.
        int x = Math.max(0, Math.min(pos[0], screenWidth - box[0]));
        int y = Math.max(0, Math.min(pos[1], screenHeight - box[1]));
        return new int[] {x, y};
    }

    public static void set(String elementId, int x, int y) {
        AbdiksConfig.get().hudPositions.put(elementId, new int[] {x, y});
    }

    /**
     * Brings the persisted element positions onto the current screen when its size has
     * changed since the stored reference size, scaling them proportionally.
     *
     * <p>Without a stored reference, the current screen is adopted as the reference without
     * scaling anything.
     */
    public static void reflowIfScreenChanged() {
        AbdiksConfig cfg = AbdiksConfig.get();
        int width = ScreenSize.width();
        int height = ScreenSize.height();
        // A zero screen size leaves both the positions and the reference untouched.
        if (width <= 0 || height <= 0) return;
        if (cfg.hudLayoutRefWidth <= 0 || cfg.hudLayoutRefHeight <= 0) {
            cfg.hudLayoutRefWidth = width;
            cfg.hudLayoutRefHeight = height;
            cfg.save();
            return;
        }
        if (cfg.hudLayoutRefWidth == width && cfg.hudLayoutRefHeight == height) return;
        // Example: reference width 1920, now 960, gives scale 0.5, so x 400 becomes 200. Each
        // reflow rounds again.
        double scaleX = (double) width / cfg.hudLayoutRefWidth;
        double scaleY = (double) height / cfg.hudLayoutRefHeight;
        for (int[] pos : cfg.hudPositions.values()) {
            // Entries that are null or shorter than two values are left as they are.
            if (pos == null || pos.length < 2) continue;
            pos[0] = (int) Math.round(pos[0] * scaleX);
            pos[1] = (int) Math.round(pos[1] * scaleY);
        }
        cfg.hudLayoutRefWidth = width;
        cfg.hudLayoutRefHeight = height;
        cfg.save();
    }

    /**
     * Records the current screen size as the reference the stored positions belong to
     * (does not save the config).
     */
    public static void adoptCurrentScreenAsReference() {
        AbdiksConfig cfg = AbdiksConfig.get();
        // No zero-size check here, unlike reflowIfScreenChanged; saving is left to the caller.
        cfg.hudLayoutRefWidth = ScreenSize.width();
        cfg.hudLayoutRefHeight = ScreenSize.height();
    }
}
