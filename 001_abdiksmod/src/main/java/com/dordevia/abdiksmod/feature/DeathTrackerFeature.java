package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.accessor.DungeonState;
import com.dordevia.abdiksmod.accessor.LocalIdentity;
import com.dordevia.abdiksmod.accessor.TitleFlash;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/**
 * Tracks player deaths in Hypixel Skyblock Dungeons by reading chat messages
 * that Hypixel prefixes with ☠ and ends with "became a ghost." Multiple
 * Hypixel death-message variants are handled (kills, environmental deaths,
 * burning, crush, blown up, and disconnects).
 *
 * For each death, an entry is added to a per-player death counter and a small
 * party-chat message is sent in the format:
 *
 *   "Joe died 2 times. Total deaths: 3."
 *
 * The player's own death, reported as "You", is sent to the party channel
 * using their actual in-game name.
 *
 * The feature also keeps a session total that can be rendered in the HUD.
 * Counters reset on server change and on dungeon entry.
 */
public class DeathTrackerFeature {

    // Hypixel death messages always start with ☠ and end with "became a ghost."
    private static final Pattern DEATH_SUFFIX =
            Pattern.compile("^☠\\s*(.+) and became a ghost\\.$");

    /**
     * Patterns are tried in order and the first full match wins. The lazy name group takes the
     * shortest prefix, so a name containing a verb phrase splits early.
     */
    private static final Pattern[] KNOWN_VERB_SPLITS = new Pattern[] {
            Pattern.compile("^(.+?) (?:were|was) killed by .+$"),
            Pattern.compile("^(.+?) died to .+$"),
            Pattern.compile("^(.+?) died$"),
            Pattern.compile("^(.+?) burned to death$"),
            Pattern.compile("^(.+?) fell to (?:their|your) death$"),
            Pattern.compile("^(.+?) drowned$"),
            Pattern.compile("^(.+?) suffocated$"),
            Pattern.compile("^(.+?) starved to death$"),
            Pattern.compile("^(.+?) blew up$"),
            Pattern.compile("^(.+?) (?:was|were) crushed(?: by .+)?$"),
            Pattern.compile("^(.+?) was blown up by .+$"),
            Pattern.compile("^(.+?) disconnected(?: from the dungeon)?$")
    };

    /** Per-player death counts this session. */
    private static final Map<String, Integer> deathsByPlayer = new LinkedHashMap<>();
    /**
     * Always equals the sum of the per-player counts, since both change together.
     */
    private static int totalDeaths = 0;

    /** Last tick's "in dungeon" state, used to detect entry and auto-reset. */
    private static boolean lastKnownInDungeon = false;

    /**
     * Counters reset only on the transition into a dungeon. On leaving, counts are kept but the
     * HUD getters hide them.
     */
    public static void onTick() {
        boolean inDungeon = DungeonState.isInDungeon();
        if (inDungeon && !lastKnownInDungeon) {
            // Just entered a dungeon; reset counters for a fresh run.
            reset();
        }
        lastKnownInDungeon = inDungeon;
    }

    public static void onChatMessage(String plainMessage) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.deathCounterEnabled) return;
        if (!DungeonState.isInDungeon()) return;

        // For example, "☠ Joe was killed by Zombie and became a ghost." gives beforeGhost "Joe was
        // killed by Zombie" and the name "Joe".
        Matcher m = DEATH_SUFFIX.matcher(plainMessage.trim());
        if (!m.matches()) return;

        String beforeGhost = m.group(1).trim();
        String displayName = extractName(beforeGhost);

        // If Hypixel says "You died..." to this client, map to the actual player name.
        displayName = resolveSelfName(displayName);

        // The first death stores 1. Names are counted case-sensitively as extracted.
        int newCount = deathsByPlayer.merge(displayName, 1, Integer::sum);
        totalDeaths++;

        // For example, Joe's second death with three in total sends "Joe died 2 times. Total
        // deaths: 3."
        sendPartyMessage(displayName + " died " + newCount + " time"
                + (newCount == 1 ? "" : "s") + ". Total deaths: " + totalDeaths + ".");
        showDeathTitle(displayName);
    }

    private static void showDeathTitle(String displayName) {
        TitleFlash.show(displayName + " Died", 5, 25, 10);
    }

    /**
     * Pulls the player name off the front of a death message by trying each
     * known verb pattern in turn. Falls back to the entire prefix when no
     * verb matches.
     */
    private static String extractName(String beforeGhost) {
        for (Pattern p : KNOWN_VERB_SPLITS) {
            Matcher sub = p.matcher(beforeGhost);
            if (sub.matches()) {
                return sub.group(1).trim();
            }
        }
        return beforeGhost;
    }

    /**
     * Hypixel writes "You died..." from the dying player's own perspective.
     * This maps that token to the local account name for stat tracking and
     * party-chat output.
     */
    private static String resolveSelfName(String rawName) {
        // Whitespace is collapsed only for the comparison; any other name is returned unchanged.
        String normalized = rawName.trim().replaceAll("\\s+", " ");
        if (!normalized.equalsIgnoreCase("You")) return rawName;

        Minecraft client = Minecraft.getInstance();
        // LocalIdentity takes priority, then the player entity's name, then the literal "You".
        String localName = LocalIdentity.name();
        if (localName != null) return localName;
        if (client.player != null) return client.player.getName().getString();
        return "You";
    }

    /**
     * Sends a message into the player's party chat using the "/pc " prefix,
     * which is the standard Hypixel party chat command.
     */
    private static void sendPartyMessage(String message) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.getConnection() == null) return;
        // sendCommand takes the command without the leading slash.
        client.getConnection().sendCommand("pc " + message);
    }

    /** Clears session death counters. */
    public static void reset() {
        deathsByPlayer.clear();
        totalDeaths = 0;
    }

    /**
     * Clearing the dungeon flag makes the next tick inside a dungeon count as an entry and reset
     * once more.
     */
    public static void onServerChange() {
        reset();
        lastKnownInDungeon = false;
    }

    // ── HUD accessors ────────────────────────────────────────────────────────

    public static boolean isInDungeon() {
        return DungeonState.isInDungeon();
    }

    public static int getTotalDeaths() {
        return isInDungeon() ? totalDeaths : 0;
    }

    public static Map<String, Integer> getDeathsByPlayer() {
        // The live map is returned, not a copy, so later deaths show through it.
        return isInDungeon() ? deathsByPlayer : Collections.emptyMap();
    }
}
