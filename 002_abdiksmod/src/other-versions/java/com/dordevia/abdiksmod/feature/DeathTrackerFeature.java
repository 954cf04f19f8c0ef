package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.accessor.ChatSender;
import com.dordevia.abdiksmod.accessor.DungeonState;
import com.dordevia.abdiksmod.accessor.FeatureGuard;
import com.dordevia.abdiksmod.accessor.LocalIdentity;
import com.dordevia.abdiksmod.accessor.TabList;
import com.dordevia.abdiksmod.accessor.TitleFlash;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/**
 * Counts deaths per player for the current dungeon run from chat, corrected against the tab list's
 * Team Deaths counter, and announces each death in party chat.
 */
public class DeathTrackerFeature {

    // Pattern: "☠ <Text> and became a ghost."
    private static final Pattern DEATH_SUFFIX =
            Pattern.compile("^\\u2620\\s*(.+) and became a ghost\\.$");

    /**
     * Verb phrases observed in death messages.
     *
     * Messages come in forms like:
     *   "☠ <Name> was blown up by Creeper and became a ghost."
     *   "☠ <Name> were killed by skeletons and became a ghost."
     *   "☠ <Name> died to an arrow and became a ghost."
     *   "☠ <Name> disconnected from the dungeon and became a ghost."
     *
     * Each pattern captures the player name; if the message doesn't match any
     * known verb phrase, the whole beforeGhost is used as the name.
     */
    private static final Pattern[] KNOWN_VERB_SPLITS = {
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
            Pattern.compile("^(.+?) disconnected(?: from the dungeon)?$"),
    };

    /** Insertion-ordered map of player name → death count. */
    private static final Map<String, Integer> deathsByPlayer = new LinkedHashMap<>();

    /** Sum of all deaths this run. Tracked separately so we can show it instantly. */
    private static int totalDeaths = 0;

    // Revival messages:
    //   "❣ You were revived ..."        (local player)
    //   "❣ <Name> was revived ..."      (another player)
    // Group 1 = revived name (null for the self form).
    // A revive removes the player from the ghosts set.
    private static final Pattern REVIVED =
            Pattern.compile("^\\u2763\\s*(?:You were|(\\w+) was) revived.*$");

    // ─── Tab list ground truth ──────────────────────────────────────────────
    // The tab list's "Team Deaths: N" counter is the authoritative death
    // count. Chat death messages are a fast path but can be missed, so the
    // tab count is used to correct ours.
    //
    // Player lines whose trailing parenthesis reads "(DEAD)" tell us WHO is
    // dead, so a tab-seen death can be attributed to its player (and
    // credited to "Someone" only if nobody matches).
    //
    // Line formats handled:
    //   "Team Deaths: 3"
    //   "[63] [H-II] PlayerOne (Healer LXXIII)"   alive
    //   "[63] PlayerOne (DEAD)"                   dead
    private static final Pattern TAB_DEATHS = Pattern.compile("Team Deaths: (\\d+)");
    /**
     * Group 1 is the name, group 2 the first word in the trailing parentheses: "[63] PlayerOne
     * (DEAD)" gives PlayerOne and DEAD.
     */
    private static final Pattern TAB_PLAYER = Pattern.compile(
            "^\\[\\d+] (?:\\[[^]]+] )*([A-Za-z0-9_]{1,16}) .*\\((\\w+)(?: (\\w+))?\\)$");

    /** How long the tab count must keep disagreeing with ours before we
     *  act on the mismatch. */
    private static final long MISMATCH_GRACE_MS = 2500L;

    /** Players currently recorded as ghost — normally cleared by the REVIVED
     *  pattern, but a tab snapshot can also see them back alive (a revive we
     *  never saw in chat). */
    private static final Set<String> ghosts = new HashSet<>();

    /** Last tab snapshot's dead players (lower-cased). */
    private static Set<String> tabDead = new HashSet<>();

    /** Client ticks counted while in a dungeon; the tab list is checked every 20th. */
    private static int tickCounter = 0;

    /** When the tab count first disagreed with ours, or 0 when they agree. */
    private static long mismatchSince = 0L;

    /** Whether the player was in a dungeon on the last check; used to detect
     *  entering and leaving. */
    private static boolean lastKnownInDungeon = false;

    /** Chat line that marks the start of a new run. */
    private static final String MORT_START = "[NPC] Mort: You should find it useful if you get lost.";

    /** Rejoining a dungeon later than this after leaving starts a fresh run. */
    private static final long REJOIN_WINDOW_MS = 10L * 60L * 1000L;

    /** The wall-clock time the player last left a dungeon. */
    private static long leftDungeonAt = 0L;

    public static void onTick() {
        boolean inDungeon = DungeonState.isInDungeon();
        // Entering a dungeon more than REJOIN_WINDOW_MS after leaving one
        // starts a fresh run; a quicker rejoin continues the old counts.
        if (inDungeon && !lastKnownInDungeon && leftDungeonAt != 0L
                && System.currentTimeMillis() - leftDungeonAt > REJOIN_WINDOW_MS) {
            reset();
        }
        // Stamped only on the in-to-out edge; it stays 0 until the first exit, so the first entry
        // never resets.
        if (!inDungeon && lastKnownInDungeon) leftDungeonAt = System.currentTimeMillis();
        lastKnownInDungeon = inDungeon;
        if (!inDungeon || !AbdiksConfig.get().deathCounterEnabled) return;
        // The counter only advances while in a dungeon with the feature on, so the tab check runs
        // every 20th such tick, about once a second at 20 ticks per second.
        if (++tickCounter % 20 == 0) FeatureGuard.run("Death tracker tab", DeathTrackerFeature::reconcileWithTab);
    }
    /** Gates the one-minute self-attribution window after "You reconnected." */
    private static long selfReconnectedAt = 0L;

    /** Snapshot the tab list and reconcile the recorded deaths. Once the
     *  tab count has disagreed with ours for {@link #MISMATCH_GRACE_MS}, a
     *  lower tab count replaces ours silently, and a higher one is made up
     *  by recording the missing deaths, attributed to dead-marked players
     *  where possible. */
    private static void reconcileWithTab() {
        // Stays -1 when no Team Deaths line is present; dead tracking still updates but the counts
        // are left alone.
        int tabDeaths = -1;
        Set<String> deadNow = new HashSet<>();
        // lower-name -> display name, for the dead players when attributing.
        Map<String, String> realNames = new HashMap<>();
        for (String line : TabList.lines()) {
            Matcher m = TAB_DEATHS.matcher(line);
            if (m.find()) { tabDeaths = Integer.parseInt(m.group(1)); continue; }
            Matcher p = TAB_PLAYER.matcher(line.trim());
            if (p.matches() && "DEAD".equals(p.group(2))) {
                String key = p.group(1).toLowerCase(Locale.ROOT);
                deadNow.add(key);
                realNames.put(key, p.group(1));
            }
        }

        // A player no longer DEAD on the tab came back — stop shielding them
        // from attribution.
        for (String was : tabDead) if (!deadNow.contains(was)) ghosts.remove(was);
        Set<String> newlyDead = new LinkedHashSet<>(deadNow);
        newlyDead.removeAll(tabDead);
        tabDead = deadNow;

        if (tabDeaths >= 0 && tabDeaths != totalDeaths) {
            long now = System.currentTimeMillis();
            // The first disagreement only starts the clock. With checks about a second apart, a
            // mismatch first seen at 0 ms is acted on at the first check at or past 2500 ms.
            if (mismatchSince == 0L) { mismatchSince = now; return; }
            if (now - mismatchSince < MISMATCH_GRACE_MS) return;
            mismatchSince = 0L;
            if (tabDeaths < totalDeaths) {
                totalDeaths = tabDeaths; // missed revive → silent, no title
            } else {
                // Attribute each missed death to a dead-marked player not yet
                // recorded as a ghost; failing that, to the local player if
                // they reconnected within the last minute, else "Someone".
                List<String> unexplained = new ArrayList<>();
                // deadNow is a HashSet, so with several candidates the attribution order is not
                // the tab order.
                for (String k : deadNow) if (!ghosts.contains(k)) unexplained.add(k);
                // recordDeath raises totalDeaths by one, so this records tabDeaths - totalDeaths
                // deaths: ours 2, tab 4 gives two.
                while (totalDeaths < tabDeaths) {
                    String key = unexplained.isEmpty() ? null : unexplained.remove(0);
                    String who = key != null ? realNames.get(key) : null;
                    if (who == null && selfReconnectedAt != 0L && now - selfReconnectedAt < 60_000L) {
                        who = resolveSelfName("You"); // gated by reconnect
                        // One reconnect attributes at most one missed death.
                        selfReconnectedAt = 0L;
                    }
                    recordDeath(who == null ? "Someone" : who);
                }
            }
            return;
        }
        mismatchSince = 0L; // counts agree — no stale mismatch to carry
    }

    public static void onChatMessage(String plainMessage) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.deathCounterEnabled) return;
        String trimmed = plainMessage.trim();
        // Death and revive patterns run on the trimmed text; the Mort and reconnect checks use the
        // stripped text.
        String stripped = ChatSender.stripFormatting(plainMessage).trim();
        // Checked before the dungeon test, so this line resets the counts wherever it arrives.
        if (stripped.equals(MORT_START)) { reset(); return; }

        // Local reconnect only: the substring drops the one-char skull and the suffix, so "☠
        // PlayerOne reconnected." compares "PlayerOne" with the local name.
        if (stripped.startsWith("\u2620")
                && stripped.endsWith(" reconnected.")
                && resolveSelfName("You").equalsIgnoreCase(
                        stripped.substring(1, stripped.length() - " reconnected.".length()).trim())) {
            selfReconnectedAt = System.currentTimeMillis();
            return; // an alive player, not a death
        }

        // Revives and deaths only count inside a dungeon.
        if (!isInDungeon()) return;
        Matcher rm = REVIVED.matcher(trimmed);
        if (rm.matches()) {
            // Group 1 is null for the "You were" form, which resolves to the local name.
            // Lower-cased to match ghost keys.
            ghosts.remove(resolveSelfName(null == rm.group(1) ? "You" : rm.group(1)).toLowerCase(Locale.ROOT));
            return;
        }

        Matcher m = DEATH_SUFFIX.matcher(trimmed);
        if (!m.matches()) return;

        String beforeGhost = m.group(1).trim();
        // For "You were killed by skeletons", the first split gives "You", which then resolves to
        // the local name.
        String rawName = extractName(beforeGhost);
        String displayName = resolveSelfName(rawName);

        // A disconnect of someone already counted as a ghost is not a new death.
        if (beforeGhost.contains(" disconnected")
                && ghosts.contains(displayName.toLowerCase(Locale.ROOT))) {
            return;
        }
        recordDeath(displayName);
    }

    /** The fast path and tab attribution share this: mark the ghost,
     *  bump, broadcast in party chat, and show the death title. */
    private static void recordDeath(String displayName) {
        // Ghost keys are lower-cased but per-player counts keep the name's case, so "PlayerOne"
        // and "playerone" count separately.
        ghosts.add(displayName.toLowerCase(Locale.ROOT));
        int newCount = deathsByPlayer.merge(displayName, 1, Integer::sum);
        totalDeaths++;
        sendPartyMessage(displayName + " died " + newCount + " time"
                + (newCount == 1 ? "" : "s") + ". Total deaths: " + totalDeaths + ".");
        showDeathTitle(displayName);
    }

    /** Short title flash confirming the death. */
    private static void showDeathTitle(String displayName) {
        // Shared layer — 5 ticks in, 25 hold, 10 out.
        TitleFlash.show(displayName + " Died", 5, 25, 10);
    }

    /** Strips known death-verb suffixes to isolate the player name. */
    private static String extractName(String beforeGhost) {
        for (Pattern p : KNOWN_VERB_SPLITS) {
            Matcher vm = p.matcher(beforeGhost);
            if (vm.matches()) return vm.group(1).trim();
        }
        // no verb recognised — use everything before " and became a ghost"
        return beforeGhost;
    }

    /**
     * If the raw name is "You", replace it with the local player's actual name.
     */
    private static String resolveSelfName(String rawName) {
        String stripped = rawName.trim().replaceAll("\\s+", " "); // normalise whitespace
        if (!stripped.equalsIgnoreCase("You")) return rawName;

        Minecraft mc = Minecraft.getInstance();
        // Falls back from LocalIdentity to the player entity, then to the literal "You".
        String myName = LocalIdentity.name();
        if (myName != null) return myName;
        if (mc.player != null) return mc.player.getName().getString();
        return "You";
    }

    /** Broadcasts {@code message} to party chat via {@code /pc <message>}. */
    private static void sendPartyMessage(String message) {
        Minecraft mc = Minecraft.getInstance();
        // With no player or connection the message is dropped; the counts were already updated.
        if (mc.player == null || mc.getConnection() == null) return;
        mc.getConnection().sendCommand("pc " + message);
    }

    /**
     * Clears all accumulated death data (per-player map, total counter,
     * ghosts and tab state).
     */
    public static void reset() {
        // Leaves the dungeon edge tracking, tick counter and reconnect stamp as they are.
        deathsByPlayer.clear();
        totalDeaths = 0;
        ghosts.clear();
        tabDead = new HashSet<>();
        mismatchSince = 0L;
    }

    /** Marks the player as having left the dungeon on a server change. */
    public static void onServerChange() {
        if (lastKnownInDungeon) leftDungeonAt = System.currentTimeMillis();
        lastKnownInDungeon = false;
    }

    public static boolean isInDungeon() {
        return DungeonState.isInDungeon();
    }

    /** Total deaths across all players. Returns 0 when not in a dungeon. */
    public static int getTotalDeaths() {
        return isInDungeon() ? totalDeaths : 0;
    }

    /** Per-player breakdown, insertion-ordered (first death first). Empty when not in a dungeon. */
    public static Map<String, Integer> getDeathsByPlayer() {
        // Returns the live map, so later deaths show through it; counts are kept while outside and
        // only hidden.
        return isInDungeon() ? deathsByPlayer : Collections.emptyMap();
    }
}
