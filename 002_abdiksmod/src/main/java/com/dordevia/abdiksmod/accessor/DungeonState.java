package com.dordevia.abdiksmod.accessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

/**
 * Whether the player is in a dungeon, and on which floor.
 *
 * <p>Detection: the tab player-list display names are scanned for the "Dungeon: " / "Area: "
 * line, and the area counts as a dungeon when it contains "catacombs" (case-insensitive).
 * The floor is read from the {@code The Catacombs (F7)}/{@code (M7)} line on the sidebar
 * scoreboard. The result is cached and recomputed every 20 ticks.
 */
public final class DungeonState {
    private DungeonState() {}

    /**
     * Volatile so readers on other threads see the latest refresh without locking.
     */
    private static volatile boolean inDungeon = false;
    private static volatile String currentArea = null; // raw area string, e.g. "The Catacombs"
    private static volatile String currentFloor = null; // "F1".."F7" / "M1".."M7", or "E"

    /**
     * Ticks since the last refresh; reset by refresh and by onServerChange.
     */
    private static int tickCounter = 0;

    /**
     * Group 1 is the letter plus any digits, e.g. "(F7)" gives "F7" and "(E)" gives "E".
     */
    private static final Pattern FLOOR_PATTERN =
        Pattern.compile("The Catacombs \\(([EFM]\\D*\\d*)\\)");

    public static boolean isInDungeon() { return inDungeon; }

    /** The raw detected area string. */
    public static String currentArea() { return currentArea; }

    /** Per-floor boss-room region as two opposite corners {x1,y1,z1,x2,y2,z2} (index 0 = floor 1). */
    private static final double[][] BOSS_ROOMS = {
        {-14, 55, 49, -72, 146, -40}, // 0: F1 / M1
        {-40, 99, -40, 24, 54, 59}, // 1: F2 / M2
        {-40, 118, -40, 42, 64, 37}, // 2: F3 / M3
        {-40, 112, -40, 50, 53, 47}, // 3: F4 / M4
        {-40, 112, -8, 50, 53, 118}, // 4: F5 / M5
        {-40, 51, -8, 22, 110, 134}, // 5: F6 / M6
        {-8, 0, -8, 134, 254, 147}, // 6: F7 / M7
    };

    /**
     * Whether the player stands inside the boss room of the current floor. False outside a
     * dungeon, at the entrance, or when the floor is unknown.
     */
    public static boolean isInBossRoom() {
        if (!inDungeon) return false;
        // Read once into a local so a concurrent refresh can't change it between the checks and
        // charAt.
        String floor = currentFloor;
        // The entrance "E" has length 1 and never counts as a boss room.
        if (floor == null || floor.length() < 2) return false;
        char digit = floor.charAt(1);
        if (digit < '1' || digit > '7') return false;
        var mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        // Only the digit picks the box, so F and M floors with the same number share a region; '1'
        // maps to index 0.
        double[] box = BOSS_ROOMS[digit - '1'];
        // between orders each pair, so corners may be listed in either order, as in F1's x going
        // from -14 to -72.
        return between(mc.player.getX(), box[0], box[3])
            && between(mc.player.getY(), box[1], box[4])
            && between(mc.player.getZ(), box[2], box[5]);
    }

    private static boolean between(double v, double a, double b) {
        return v >= Math.min(a, b) && v <= Math.max(a, b);
    }

    /** The current floor, e.g. {@code "F6"}/{@code "M7"} — the dungeon entrance being {@code "E"}. {@code null} outside a dungeon. */
    public static String currentFloor() { return currentFloor; }

    /** The floor number 0-7 (0 = entrance), or {@code -1} if unknown. */
    public static int floorNumber() {
        String floor = currentFloor;
        if (floor == null || floor.isEmpty()) return -1;
        // Any one-character floor counts as the entrance; for longer ones "F6" gives 6.
        if (floor.length() == 1) return 0; // an entrance
        char digit = floor.charAt(1);
        return digit >= '1' && digit <= '7' ? digit - '0' : -1;
    }

    /** Call every client tick; recomputes the cache every 20 ticks. */
    public static void onTick() {
        // Pre-increment refreshes on every 20th call, i.e. about once a second at 20 ticks per
        // second.
        if (++tickCounter < 20) return;
        tickCounter = 0;
        refresh();
    }

    /** On disconnect/reconnect immediately drop stale dungeon state from the previous server. */
    public static void onServerChange() {
        inDungeon = false;
        currentArea = null;
        currentFloor = null;
        // Re-arms the one-shot sidebar log for the next dungeon.
        loggedThisDungeon = false;
        tickCounter = 0;
    }

    private static void refresh() {
        var mc = Minecraft.getInstance();
        if (mc.getConnection() == null) {
            inDungeon = false;
            currentArea = null;
            currentFloor = null;
            return;
        }

        boolean nowInDungeon = false;
        String nowArea = null;
        // The first tab entry with a "Dungeon: " or "Area: " prefix decides; later entries are
        // ignored. A non-catacombs area is still recorded, with inDungeon false.
        for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
            Component displayName = info.getTabListDisplayName();
            if (displayName == null) continue;
            String text = displayName.getString();
            String area;
            if (text.startsWith("Dungeon: ")) {
                area = text.substring("Dungeon: ".length());
            } else if (text.startsWith("Area: ")) {
                area = text.substring("Area: ".length());
            } else continue;
            nowArea = area;
            if (area.toLowerCase(Locale.ROOT).contains("catacombs")) nowInDungeon = true;
            break;
        }

        inDungeon = nowInDungeon;
        currentArea = nowArea;

        String readFloor = nowInDungeon ? readFloorFromScoreboard(mc) : null;
        // Inside a dungeon a failed read keeps the last known floor; leaving the dungeon clears it.
        currentFloor = !nowInDungeon ? null : (readFloor != null ? readFloor : currentFloor);
        // Leaving the dungeon re-arms the one-shot sidebar log.
        if (!nowInDungeon) loggedThisDungeon = false;
    }

    private static boolean loggedThisDungeon = false;

    /**
     * The sidebar text lines (team prefix + suffix of each scored holder, formatting codes
     * stripped). Empty when there is no sidebar.
     */
    public static List<String> sidebarLines() {
        List<String> out = new ArrayList<>();
        try {
            var mc = Minecraft.getInstance();
            ClientLevel level = mc.level;
            if (level == null) return out;
            Scoreboard scoreboard = level.getScoreboard();
            Objective objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
            if (objective == null) return out;
            // Only holders scored on the sidebar objective are listed; their text comes from the
            // team prefix and suffix, so holders without a team are skipped. Order follows
            // getTrackedPlayers, not score order.
            for (ScoreHolder holder : scoreboard.getTrackedPlayers()) {
                if (!scoreboard.listPlayerScores(holder).containsKey(objective)) continue;
                PlayerTeam team = scoreboard.getPlayersTeam(holder.getScoreboardName());
                if (team == null) continue;
                String raw = team.getPlayerPrefix().getString() + team.getPlayerSuffix().getString();
                if (raw.isBlank()) continue;
                String line = ChatSender.stripFormatting(raw);
                if (line == null || line.isBlank()) continue;
                out.add(line);
            }
        } catch (Throwable ignored) {
            return out;
        }
        return out;
    }

    /**
     * Reads the floor from the sidebar's "The Catacombs (...)" line; logs the sidebar once
     * per dungeon for diagnosis.
     */
    private static String readFloorFromScoreboard(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) return null;
        Scoreboard scoreboard = level.getScoreboard();
        Objective objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
        // Shares the once-per-dungeon flag with the line dump below, so after this message the
        // dump stays silent until the flag is reset.
        if (objective == null) {
            if (!loggedThisDungeon) {
                System.out.println("[AbdiksMod] DungeonState: no sidebar objective found");
                loggedThisDungeon = true;
            }
            return null;
        }
        List<String> rawLines = new ArrayList<>();
        String found = null;
        // sidebarLines re-reads the scoreboard. The first matching line wins; the rest are
        // collected only for the log.
        for (String line : sidebarLines()) {
            rawLines.add(line);
            if (found == null) {
                Matcher m = FLOOR_PATTERN.matcher(line);
                if (m.find()) found = m.group(1);
            }
        }
        if (!loggedThisDungeon) {
            System.out.println("[AbdiksMod] DungeonState: sidebar lines=" + rawLines + " parsedFloor=" + found);
            loggedThisDungeon = true;
        }
        return found;
    }
}
