package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.accessor.KeyState;
import com.dordevia.abdiksmod.accessor.ModuleKeybinds;
import com.dordevia.abdiksmod.config.AbdiksConfig;

/**
 * Smooth-zoom engine driven by FOV division.
 *
 * <p>Zoom is <b>hold-to-activate</b>: the {@code Zoom} key must be physically
 * held for zoom to be active. Mouse scroll wheel adjusts the zoom level WHILE
 * the key is held. When the key is released the zoom smoothly eases back to 1x.
 *
 * <p>Below 6x each scroll tick changes the level by 0.5; from 6x onwards
 * every scroll tick changes the level by 1.
 */
public final class ZoomFeature {
    private ZoomFeature() {}

    /** Per-second exponential-decay rate toward the target zoom.
     *  Higher = faster settle. */
    private static final float ZOOM_EASE_PER_SEC = 14.0f;

    /** Module label whose bound key holds zoom active. */
    public static final String MODULE_LABEL = "Zoom";

    /** Whether the zoom key is currently held, updated each tick. */
    private static volatile boolean keyHeld = false;
    /** Smoothed current zoom level (1.0 = no zoom). */
    private static float currentZoom = 1.0f;
    /** Last per-frame nano timestamp — used for delta-time scaled easing. */
    private static long lastNanos = 0L;
    /** Scroll-wheel-derived zoom override. {@code -1} means "no scroll override
     *  active yet — use the config's default zoomLevel". */
    private static volatile float scrolledLevel = -1.0f;

    /** Poll once per tick to mirror the keybind state. */
    public static void onTick(boolean screenOpen) {
        AbdiksConfig cfg = AbdiksConfig.get();
        // Read the key dynamically from the module's keybind — the bound key
        // (or unbound) decides whether zoom can even activate. When a screen
        // is open the key is treated as not held.
        String key = ModuleKeybinds.keyFor(MODULE_LABEL);
        // An unbound key (null) means zoom can never become active.
        boolean nowHeld = cfg.zoomEnabled && !screenOpen && key != null && KeyState.isDown(key);
        if (!nowHeld) {
            // Releasing the key clears any in-progress scroll override so the
            // next press always starts from the config default.
            scrolledLevel = -1.0f;
        }
        keyHeld = nowHeld;
    }

    /** The effective zoom level for the current frame — the user's scroll
     *  override if active, falling back to the config default level. We
     *  always floor at 1.0 in case the default got misconfigured below 1x. */
    private static float effectiveLevel() {
        // Any positive value is a scroll override. The -1 sentinel falls through to the config
        // default.
        if (scrolledLevel > 0f) return scrolledLevel;
        return (float) Math.max(1.0, AbdiksConfig.get().zoomLevel);
    }

    /**
     * Scroll-wheel handler — adjusts the zoom level WHILE the zoom key is
     * held, clamped to 1x..50x. Returns whether the scroll was consumed.
     */
    public static boolean onScroll(double dir) {
        if (!keyHeld) return false;
        float base = effectiveLevel();
        // The step depends on the level before the change. Scrolling up from 5.5 gives 6.0, then
        // 7.0. Scrolling down from 6.0 gives 5.0, and the next step down gives 4.5.
        float step = base >= 6.0f ? 1.0f : 0.5f;
        float next = base + (dir > 0 ? step : -step);
        // The result is clamped to 1x..50x.
        scrolledLevel = Math.max(1.0f, Math.min(50.0f, next));
        return true;
    }

    /**
     * Returns the divisor to apply on top of the configured FOV — i.e. 1.0 when
     * off, or the active zoom level when on. Eases smoothly when smooth zoom is
     * enabled so the FOV doesn't snap between 1x and the zoom level.
     */
    public static float divisorForFrame() {
        AbdiksConfig cfg = AbdiksConfig.get();
        // When the key is released, the target is 1x, so the FOV eases back out.
        float target = keyHeld ? effectiveLevel() : 1.0f;
        if (!cfg.zoomSmooth) {
            currentZoom = target;
            // Resetting the timestamp means the first smooth frame after re-enabling uses the
            // default 1/60 s step instead of a huge gap.
            lastNanos = 0;
            return currentZoom;
        }
        long now = System.nanoTime();
        float dt = lastNanos == 0 ? (1.0f / 60.0f) : (now - lastNanos) / 1_000_000_000.0f;
        lastNanos = now;
        if (dt < 0) dt = 0;
        // Clamping dt to 0..0.1 s keeps a hitch or pause from jumping straight to the target. At
        // dt = 0.1, t ≈ 0.75.
        if (dt > 0.1f) dt = 0.1f;
        // Exponential easing: fraction of the remaining gap closed this frame.
        // At 60 fps with rate 14/sec, dt≈1/60 gives t≈0.21 — so we reach
        // ~95% of target in ~0.2 s.
        float t = 1.0f - (float) Math.exp(-ZOOM_EASE_PER_SEC * dt);
        currentZoom += (target - currentZoom) * t;
        // Snap to exact target once we're within 0.001.
        if (Math.abs(currentZoom - target) < 0.001f) currentZoom = target;
        // The result is never below 1x, so the FOV divisor never widens the view.
        if (currentZoom < 1.0f) currentZoom = 1.0f;
        return currentZoom;
    }

}
