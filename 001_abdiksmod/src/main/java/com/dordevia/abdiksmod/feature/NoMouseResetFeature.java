/*
 * remember stores the cursor position and a timestamp when the mouse is grabbed. shouldRestore,
 * called on release, consumes that record and says whether it is recent enough, and keptX and
 * keptY then give the position. Call shouldRestore before reading the kept position.
 */
package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;

/**
 * Keeps the cursor where it was when one menu opens right after another: the position at the
 * moment the game grabbed the mouse (a menu closed) is put back when the mouse is released again
 * (the next menu opened) within {@code noMouseResetWindowMs}.
 */
public final class NoMouseResetFeature {

    private NoMouseResetFeature() {}

    private static double keptX;
    private static double keptY;
    private static long keptAt;
    private static boolean kept;

    /** The mouse is being grabbed: remember the cursor and when. */
    public static void remember(double x, double y) {
        keptX = x;
        keptY = y;
        keptAt = System.currentTimeMillis();
        kept = true;
    }

    /** The mouse was released: whether to put the kept position back. One answer per remembered position. */
    public static boolean shouldRestore() {
        if (!kept) return false;
        // Cleared before the config check, so a remembered position is never offered twice, even
        // when the feature is off or the window has passed.
        kept = false;
        AbdiksConfig cfg = AbdiksConfig.get();
        // With a 500 ms window, a release 300 ms after the grab restores the cursor and one 600 ms
        // after does not.
        return cfg.noMouseResetEnabled && System.currentTimeMillis() - keptAt <= cfg.noMouseResetWindowMs;
    }

    public static double keptX() {
        return keptX;
    }

    public static double keptY() {
        return keptY;
    }
}
