/*
 * Tracks whether the player is in a dungeon, the current area name and the dungeon floor by
 * polling tab list entries and sidebar scoreboard lines. onTick refreshes on every 20th call. Each
 * refresh takes the area from the first "Dungeon: " or "Area: " tab entry, and reads the floor
 * from the sidebar only when that area names the catacombs. The results live in volatile statics
 * read through the getters, and onServerChange clears them. loggedThisDungeon limits the sidebar
 * diagnostics to one print per dungeon visit.
 */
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

public final class DungeonState {

    private DungeonState() {}

    private static volatile boolean inDungeon = false;
    private static volatile String currentArea = null;
    private static volatile String currentFloor = null;
    private static int tickCounter = 0;

    /**
     * Captures the floor label inside the parentheses: an E, F or M, then any non-digits, then any
     * digits. "The Catacombs (F7)" yields F7, "(M3)" yields M3 and "(E)" yields E.
     */
    private static final Pattern FLOOR_PATTERN =
            Pattern.compile("The Catacombs \\(([EFM]\\D*\\d*)\\)");

    public static boolean isInDungeon() {
        return inDungeon;
    }

    public static String currentArea() {
        return currentArea;
    }

    public static String currentFloor() {
        return currentFloor;
    }

    public static void onTick() {
        // Because of the pre-increment, the 20th call resets the counter and refreshes, while the
        // other 19 calls return at once.
        if (++tickCounter < 20) return;
        tickCounter = 0;
        refresh();
    }

    /**
     * Also resets the counter, so the first refresh on the new server comes 20 calls later.
     */
    public static void onServerChange() {
        inDungeon = false;
        currentArea = null;
        currentFloor = null;
        loggedThisDungeon = false;
        tickCounter = 0;
    }

    private static void refresh() {
        Minecraft mc = Minecraft.getInstance();
        // Without a connection the state is cleared and the log flag is left as it was.
        if (mc.getConnection() == null) {
            inDungeon = false;
            currentArea = null;
            currentFloor = null;
            return;
        }

        boolean nowInDungeon = false;
        String nowArea = null;
        // Only the first entry with either prefix is used, even when it doesn't mention the
        // catacombs, because the break below stops the scan.
        for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
            Component displayName = info.getTabListDisplayName();
            if (displayName == null) continue;

            String text = displayName.getString();
            String area;
            if (text.startsWith("Dungeon: ")) {
                area = text.substring("Dungeon: ".length());
            } else if (text.startsWith("Area: ")) {
                area = text.substring("Area: ".length());
            } else {
                continue;
            }
            nowArea = area;
            // The match ignores case, so "Dungeon: Catacombs" and "Area: The Catacombs" both
            // count.
            if (area.toLowerCase(Locale.ROOT).contains("catacombs")) {
                nowInDungeon = true;
            }
            break;
        }

        inDungeon = nowInDungeon;
        currentArea = nowArea;
        // Outside a dungeon the scoreboard is not read at all.
        currentFloor = nowInDungeon ? readFloorFromScoreboard(mc) : null;
        if (!nowInDungeon) {
            // Leaving a dungeon resets the flag, so the next dungeon logs its sidebar once again.
            loggedThisDungeon = false;
        }
    }

    private static boolean loggedThisDungeon = false;

    private static String readFloorFromScoreboard(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) return null;

        Scoreboard scoreboard = level.getScoreboard();
        Objective objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
        if (objective == null) {
            if (!loggedThisDungeon) {
                System.out.println("[AbdiksMod] DungeonState: no sidebar objective found");
                loggedThisDungeon = true;
            }
            return null;
        }

        List<String> rawLines = new ArrayList<>();
        String found = null;
        // A holder counts as a sidebar line only if it has a score in the sidebar objective and
        // belongs to a team, because the visible text comes from the team.
        for (ScoreHolder holder : scoreboard.getTrackedPlayers()) {
            if (!scoreboard.listPlayerScores(holder).containsKey(objective)) continue;

            PlayerTeam team = scoreboard.getPlayersTeam(holder.getScoreboardName());
            if (team == null) continue;

            // A sidebar line is the team prefix followed by the suffix; join them before stripping.
            String raw = team.getPlayerPrefix().getString() + team.getPlayerSuffix().getString();
            if (raw.isBlank()) continue;

            String line = ChatSender.stripFormatting(raw);
            // stripFormatting can return null, and such lines are dropped.
            if (line == null) continue;
            rawLines.add(line);
            // The first matching line wins; later lines are still collected for the log.
            if (found == null) {
                Matcher m = FLOOR_PATTERN.matcher(line);
                if (m.find()) found = m.group(1);
            }
        }

        // Printed once per dungeon, whether or not a floor was parsed.
        if (!loggedThisDungeon) {
            System.out.println("[AbdiksMod] DungeonState: sidebar lines=" + rawLines
                    + " parsedFloor=" + found);
            loggedThisDungeon = true;
        }
        return found;
    }
}
