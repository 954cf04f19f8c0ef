/*
 * Looks up, stores and rescales HUD positions kept in the shared config's hudPositions map, and
 * rescales hudSizes as well. resolve falls back to the caller's defaults when no position is
 * stored. The HudElement overload then clamps the result so the element's box stays inside the
 * current screen. reflowIfScreenChanged compares the screen with the reference size saved in
 * config and rescales every stored entry in place when they differ.
 */
package com.dordevia.abdiksmod.accessor;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.gui.HudElement;

public final class HudLayout {

    private HudLayout() {}

    /**
     * Returns the stored array itself when one is present, so a caller writing into it changes the
     * config entry.
     */
    public static int[] resolve(String elementId, int defaultX, int defaultY) {
        int[] pos = AbdiksConfig.get().hudPositions.get(elementId);
        return pos != null ? pos : new int[] {defaultX, defaultY};
    }

    public static int[] resolve(HudElement element, int defaultX, int defaultY) {
        int[] pos = resolve(element.id(), defaultX, defaultY);
        int[] box = HudElement.boxSize(element);
        int screenW = ScreenSize.width();
        int screenH = ScreenSize.height();
        // Example: on an 800-wide screen with a 100-wide box, a stored x of 750 gives min(750,
        // 700) = 700. A box wider than the screen makes the upper bound negative, and max(0, …)
        // then pins the value to 0.
        int x = Math.max(0, Math.min(pos[0], screenW - box[0]));
        int y = Math.max(0, Math.min(pos[1], screenH - box[1]));
        return new int[] {x, y};
    }

    public static void set(String elementId, int x, int y) {
        AbdiksConfig.get().hudPositions.put(elementId, new int[] {x, y});
    }

    public static void reflowIfScreenChanged() {
        AbdiksConfig cfg = AbdiksConfig.get();
        int w = ScreenSize.width();
        int h = ScreenSize.height();
        // A zero or negative size reading leaves both the layout and the reference untouched.
        if (w <= 0 || h <= 0) return;
        // When no reference has been recorded yet, the current size becomes the reference and
        // nothing is rescaled.
        if (cfg.hudLayoutRefWidth <= 0 || cfg.hudLayoutRefHeight <= 0) {
            cfg.hudLayoutRefWidth = w;
            cfg.hudLayoutRefHeight = h;
            cfg.save();
            return;
        }
        if (cfg.hudLayoutRefWidth == w && cfg.hudLayoutRefHeight == h) return;

        // Example: a 1920x1080 reference and a 960x1080 screen give scaleX 0.5, scaleY 1.0 and
        // uniform 0.5. Position (400, 200) becomes (200, 200), and size (80, 40) becomes (40, 20),
        // with each size axis kept at 1 or more.
        double scaleX = (double) w / cfg.hudLayoutRefWidth;
        double scaleY = (double) h / cfg.hudLayoutRefHeight;
        double scaleUniform = Math.min(scaleX, scaleY);

        // The arrays are edited in place inside the map, so no put is needed.
        for (int[] pos : cfg.hudPositions.values()) {
            if (pos == null || pos.length < 2) continue;
            pos[0] = (int) Math.round(pos[0] * scaleX);
            pos[1] = (int) Math.round(pos[1] * scaleY);
        }
        for (int[] size : cfg.hudSizes.values()) {
            if (size == null || size.length < 2) continue;
            size[0] = Math.max(1, (int) Math.round(size[0] * scaleUniform));
            size[1] = Math.max(1, (int) Math.round(size[1] * scaleUniform));
        }

        cfg.hudLayoutRefWidth = w;
        cfg.hudLayoutRefHeight = h;
        cfg.save();
    }

    /**
     * Records the current screen as the reference without rescaling anything or saving. The values
     * are written out on the next save().
     */
    public static void adoptCurrentScreenAsReference() {
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.hudLayoutRefWidth = ScreenSize.width();
        cfg.hudLayoutRefHeight = ScreenSize.height();
    }
}
