/*
 * Keeps a short-lived list of world markers. `add` stamps each marker with an absolute expiry in
 * wall-clock millis. `render`, called per frame, draws each unexpired marker as a one-block box
 * with a countdown label, then drops the expired ones. Both methods return early unless both
 * waypoint config flags are on, and `render` also needs a loaded level.
 */
package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.phys.Vec3;

/**
 * Temporary box markers at given world positions, each labelled with its remaining seconds and
 * removed once {@code tempWaypointDurationSeconds} has passed.
 */
public final class TempWaypointFeature {

    private TempWaypointFeature() {}

    private record Temp(double x, double y, double z, String label, long expiresAt) {}

    /**
     * Copy-on-write, so `render` iterates a snapshot while `add` appends or trims from the front.
     */
    private static final List<Temp> ACTIVE = new CopyOnWriteArrayList<>();
    private static final int TEMP_RGB = 0x4DA6FF;

    public static void add(double x, double y, double z, String label) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.waypointEnabled || !cfg.tempWaypointEnabled) return;
        // The duration is at least one second, so a configured 0 or negative value still gives
        // 1000 ms.
        long duration = Math.max(1, cfg.tempWaypointDurationSeconds) * 1000L;
        ACTIVE.add(new Temp(x, y, z, label, System.currentTimeMillis() + duration));
        // cap the number of active markers, dropping the oldest first
        while (ACTIVE.size() > 20) ACTIVE.remove(0);
    }

    public static void render() {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.waypointEnabled || !cfg.tempWaypointEnabled) return;
        if (ACTIVE.isEmpty()) return;
        if (Minecraft.getInstance().level == null) return;

        long now = System.currentTimeMillis();
        List<Temp> expired = null;
        // TEMP_RGB as float components for the box renderer
        float r = 0x4D / 255f;
        float g = 0xA6 / 255f;
        float b = 0xFF / 255f;
        for (Temp t : ACTIVE) {
            if (t.expiresAt <= now) {
                if (expired == null) expired = new ArrayList<>();
                expired.add(t);
                continue;
            }
            // Flooring snaps to the containing block, e.g. x = -0.3 gives a box spanning -1 to 0.
            double bx = Math.floor(t.x);
            double by = Math.floor(t.y);
            double bz = Math.floor(t.z);
            WorldBoxRenderer.drawBox(bx, by, bz, bx + 1, by + 1, bz + 1, r, g, b, 0.9f, false);

            // Rounds up: 1500 ms left gives (1500+999)/1000 = 2, so a marker that is still drawn
            // never reads 0s.
            long secondsLeft = Math.max(0, (t.expiresAt - now + 999) / 1000);
            String text = t.label + " (" + secondsLeft + "s)";
            WorldTextRenderer.drawDynamic(
                new Vec3(bx + 0.5, by + 1.4, bz + 0.5),
                Component.literal(text).setStyle(Style.EMPTY.withColor(TEMP_RGB)),
                0xFFFFFFFF,
                true
            );
        }
        // Expired entries are removed in one call after the loop, so the backing array is copied
        // once rather than once per entry.
        if (expired != null) ACTIVE.removeAll(expired);
    }
}
