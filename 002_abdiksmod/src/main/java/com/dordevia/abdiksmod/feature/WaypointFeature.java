package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.phys.Vec3;

/**
 * Draws waypoints as a 3D marker: a filled block plus an optional
 * translucent beacon column.
 *
 * Optionally every waypoint also shows its name as text above the
 * marker so you know which marker is which.
 */
public final class WaypointFeature {
    /** How far up the beacon column rises above the marker. */
    private static final double BEAM_TOP_Y = 320.0;
    /** Half-width of the beacon column (thin, so it doesn't block the view). */
    private static final float BEAM_HALF_WIDTH = 0.15f;

    private static final float COLOR_R = 0.30f;
    private static final float COLOR_G = 0.90f;
    private static final float COLOR_B = 1.00f;

    private WaypointFeature() {}

    /**
     * Scales each 0-255 channel to 0-1. The default 0x4DE6FF gives about 0.30, 0.90 and 1.00.
     */
    private static float red(Waypoint wp)   { return ((wp.colorRgb >> 16) & 0xff) / 255f; }
    private static float green(Waypoint wp) { return ((wp.colorRgb >> 8) & 0xff) / 255f; }
    private static float blue(Waypoint wp)  { return (wp.colorRgb & 0xff) / 255f; }

    public static void renderBoxes() {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.waypointEnabled || cfg.waypoints.isEmpty()) return;
        if (Minecraft.getInstance().level == null) return;

        // Both the boxes and the name text are drawn through walls when waypointThroughWalls is
        // set. The text call takes the inverse flag.
        boolean depthTested = !cfg.waypointThroughWalls;
        for (Waypoint wp : cfg.waypoints) {
            if (!wp.enabled) continue;
            if (!wp.matchesCurrentLocation()) continue;
            // Floor snaps to the block that contains the point. For negative values, -0.5 becomes
            // -1 rather than 0.
            double minX = Math.floor(wp.x), minY = Math.floor(wp.y), minZ = Math.floor(wp.z);

            // Solid marker block.
            WorldBoxRenderer.drawBox(minX, minY, minZ, minX + 1, minY + 1, minZ + 1,
                    red(wp), green(wp), blue(wp), 0.90f, depthTested);

            // The waypoint name above the marker, in the waypoint's color.
            if (cfg.waypointShowName && wp.name != null && !wp.name.isBlank()) {
                // Centered on the block and 0.4 above its top face.
                Vec3 top = new Vec3(minX + 0.5, minY + 1.4, minZ + 0.5);
                WorldTextRenderer.drawDynamic(top,
                        Component.literal(wp.name)
                                .setStyle(Style.EMPTY.withColor(wp.colorRgb)),
                        0xFFFFFFFF, !depthTested);
            }

            // Tall translucent beacon column rising out of the marker.
            if (cfg.waypointBeamEnabled) {
                double cx = minX + 0.5, cz = minZ + 0.5;
                // The top of the column is a fixed world Y and does not depend on the waypoint's
                // height.
                WorldBoxRenderer.drawBox(cx - BEAM_HALF_WIDTH, minY, cz - BEAM_HALF_WIDTH,
                        cx + BEAM_HALF_WIDTH, BEAM_TOP_Y, cz + BEAM_HALF_WIDTH,
                        red(wp), green(wp), blue(wp), 0.35f, depthTested);
            }
        }
    }

}
