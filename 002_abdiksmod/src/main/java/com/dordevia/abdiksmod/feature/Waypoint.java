package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.accessor.DungeonState;

import java.util.Locale;

public class Waypoint {
    public String name;
    public boolean enabled = true;
    /**
     * No alpha byte. 0x4DE6FF is red 0x4D, green 0xE6 and blue 0xFF.
     */
    public int colorRgb = 0x4DE6FF;        // 0xRRGGBB
    public double x, y, z;
    /** Optional: only show this waypoint while on this island/area (e.g. "Catacombs"). null/blank = any island. */
    public String island;
    /** Optional: only show this waypoint on this dungeon floor (e.g. "F7"). null/blank = any floor. */
    public String floor;

    public Waypoint() {}

    public Waypoint(String name, double x, double y, double z) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** True if this waypoint should be shown in the player's current location. */
    public boolean matchesCurrentLocation() {
        if (island != null && !island.isBlank()) {
            String area = DungeonState.currentArea();
            // Island is a case-insensitive substring of the current area. When an island is set
            // and the area is unknown, the waypoint is hidden.
            if (area == null || !area.toLowerCase(Locale.ROOT).contains(island.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        if (floor != null && !floor.isBlank()) {
            String currentFloor = DungeonState.currentFloor();
            // Floor must match exactly, ignoring case.
            if (currentFloor == null || !currentFloor.equalsIgnoreCase(floor)) {
                return false;
            }
        }
        return true;
    }
}
