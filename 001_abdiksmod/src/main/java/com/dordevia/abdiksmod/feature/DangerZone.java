/*
 * Describes a named axis-aligned box in world coordinates that can be limited to an island and a
 * dungeon floor. contains tests a point against the box, matchesCurrentLocation checks the island
 * and floor filters against DungeonState, and the share-code pair turns a zone into one
 * semicolon-separated line and back.
 */
package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.accessor.DungeonState;

import java.util.Locale;

public class DangerZone {
    public String name;
    public boolean enabled = true;
    public double minX;
    public double minY;
    public double minZ;
    public double maxX;
    public double maxY;
    public double maxZ;
    public String island;
    public String floor;

    /**
     * Leaves every bound at 0.0 and name, island and floor null.
     */
    public DangerZone() {
    }

    /**
     * Sorts each axis pair so min never exceeds max, whichever order the corners come in; for
     * example x values 10 and 4 give minX 4 and maxX 10, which contains relies on.
     */
    public DangerZone(String name, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.name = name;
        this.minX = Math.min(minX, maxX);
        this.maxX = Math.max(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxZ = Math.max(minZ, maxZ);
    }

    /**
     * Both ends of each axis are inclusive, so a point exactly on a face counts as inside.
     */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x <= maxX
                && y >= minY && y <= maxY
                && z >= minZ && z <= maxZ;
    }

    /**
     * A null or blank filter skips its check. The island filter is a case-insensitive substring of
     * the current area, and the floor filter must equal the current floor ignoring case. A set
     * filter fails when the current value is null.
     */
    public boolean matchesCurrentLocation() {
        if (island != null && !island.isBlank()) {
            String area = DungeonState.currentArea();
            if (area == null || !area.toLowerCase(Locale.ROOT).contains(island.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        if (floor != null && !floor.isBlank()) {
            String currentFloor = DungeonState.currentFloor();
            if (currentFloor == null || !currentFloor.equalsIgnoreCase(floor)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Semicolons are stripped from the text fields because they separate fields. A null name
     * becomes "zone", a null island or floor becomes empty, and the output always has nine fields.
     */
    public String toShareCode() {
        String safeName = name == null ? "zone" : name.replace(";", "");
        String safeIsland = island == null ? "" : island.replace(";", "");
        String safeFloor = floor == null ? "" : floor.replace(";", "");
        return safeName + ";"
                + minX + ";" + minY + ";" + minZ + ";"
                + maxX + ";" + maxY + ";" + maxZ + ";"
                + safeIsland + ";" + safeFloor;
    }

    /**
     * line must not be null. The -1 limit keeps trailing empty fields, so "a;1;2;3;4;5;6;;" still
     * splits into nine. Returns null on a blank line, a count other than 7 or 9, an empty name or
     * an unparsable number.
     */
    public static DangerZone fromShareCode(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return null;

        String[] parts = trimmed.split(";", -1);
        if (parts.length != 7 && parts.length != 9) return null;

        try {
            String name = parts[0].trim();
            double minX = Double.parseDouble(parts[1].trim());
            double minY = Double.parseDouble(parts[2].trim());
            double minZ = Double.parseDouble(parts[3].trim());
            double maxX = Double.parseDouble(parts[4].trim());
            double maxY = Double.parseDouble(parts[5].trim());
            double maxZ = Double.parseDouble(parts[6].trim());
            if (name.isEmpty()) return null;
            DangerZone zone = new DangerZone(name, minX, minY, minZ, maxX, maxY, maxZ);
            if (parts.length == 9) {
                String island = parts[7].trim();
                String floor = parts[8].trim();
                // Empty fields become null so matchesCurrentLocation skips that filter.
                zone.island = island.isEmpty() ? null : island;
                zone.floor = floor.isEmpty() ? null : floor;
            }
            return zone;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
