package com.dordevia.abdiksmod.feature.dungeonmap;

import com.dordevia.abdiksmod.accessor.ChatSender;
import com.dordevia.abdiksmod.accessor.DungeonState;
import com.dordevia.abdiksmod.accessor.PartyChat;
import com.dordevia.abdiksmod.accessor.TabList;
import com.dordevia.abdiksmod.accessor.TitleFlash;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.DingSoundFeature;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;

/**
 * Live score estimate for the current Catacombs run, built from the tab list,
 * the sidebar and chat. Announces bonus kills and the 270/300 milestones to
 * party chat when enabled in the config.
 *
 * Runs every tick but short-circuits when the feature is off or we're not in
 * the dungeon. Every tick body is wrapped in try/catch so a parse failure can
 * never break the game.
 */
public final class DungeonScore {

    private DungeonScore() {}

    // Secret percentage requirement + time limit (seconds) per floor.
    private record Requirement(int percentage, int timeLimit) {}

    /**
     * Keys are compared against DungeonState.currentFloor() exactly.
     */
    private static final Map<String, Requirement> FLOORS = Map.ofEntries(
            Map.entry("E", new Requirement(30, 20 * 60)),
            Map.entry("F1", new Requirement(30, 10 * 60)),
            Map.entry("F2", new Requirement(40, 10 * 60)),
            Map.entry("F3", new Requirement(50, 10 * 60)),
            Map.entry("F4", new Requirement(60, 12 * 60)),
            Map.entry("F5", new Requirement(70, 10 * 60)),
            Map.entry("F6", new Requirement(85, 12 * 60)),
            Map.entry("F7", new Requirement(100, 14 * 60)),
            Map.entry("M1", new Requirement(100, 8 * 60)),
            Map.entry("M2", new Requirement(100, 8 * 60)),
            Map.entry("M3", new Requirement(100, 8 * 60)),
            Map.entry("M4", new Requirement(100, 8 * 60)),
            Map.entry("M5", new Requirement(100, 8 * 60)),
            Map.entry("M6", new Requirement(100, 10 * 60)),
            Map.entry("M7", new Requirement(100, 14 * 60)));

    private static final Pattern CLEARED = Pattern.compile("Cleared: (\\d+)%");
    private static final Pattern SECRETS = Pattern.compile("Secrets Found: (\\d+\\.?\\d*)%");
    // Anchored at both ends so only the bare count line matches, not the percentage one.
    private static final Pattern SECRET_COUNT = Pattern.compile("^Secrets Found: (\\d+)$");
    private static final Pattern CRYPTS = Pattern.compile("Crypts: (\\d+)");
    /**
     * The leading spaces are optional, so indented and flush tab lines both match.
     */
    private static final Pattern COMPLETED = Pattern.compile(" *Completed Rooms: (\\d+)");
    private static final Pattern PUZZLES = Pattern.compile("Puzzles: \\((\\d+)\\)");
    // One puzzle row: the name up to the colon, then its status glyph in brackets.
    private static final Pattern PUZZLE_ROW = Pattern.compile(".+?(?=:): \\[(.)](?: \\(\\w*\\))?");
    // Sidebar clock, either "5m 45s" or "5:45".
    private static final Pattern ELAPSED = Pattern.compile("Time Elapsed:\\s*(?:(\\d+)m\\s*)?(\\d+)s|Time Elapsed:\\s*(\\d+):(\\d+)");
    private static final Pattern DEATHS = Pattern.compile("Deaths:\\s*(\\d+)");

    private static final String INCOMPLETE_PUZZLE = "✖✦";

    // ── Mayor (Paul) check ──────────────────────────────────────────────────
    // Hypixel's public election endpoint; paulActive means Paul with the EZPZ perk is live.
    private static final String ELECTION_URL = "https://api.hypixel.net/resources/skyblock/election";
    private static final java.net.http.HttpClient HTTP =
            java.net.http.HttpClient.newBuilder()
                    .connectTimeout(java.time.Duration.ofSeconds(10))
                    .build();
    private static final long MAYOR_REFRESH_MS = 60 * 60 * 1000L;
    private static volatile boolean paulActive;
    private static volatile long mayorCheckedAt;

    // ── Tracked state ──
    private static volatile int completedRooms, crypts, deaths, tabDeaths, chatDeaths;
    private static volatile int puzzleTotal, puzzleIncomplete, secretCount;
    private static volatile double secretPercent, clearPercent;
    private static volatile int secondsElapsed;
    private static volatile boolean mimicKilled, princeKilled, batKilled, bloodDone, inBoss, blazeDone, tabDeathsSeen;
    private static final java.util.Set<String> batKillers = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final int MAX_BATS = 5;
    private static volatile boolean endLogged;                           // the run-end score line has been logged
    private static volatile boolean reached270, reached300;               // score-milestone gates
    private static volatile Boolean firstDeathSpirit;                    // whether the player of the first death has a Spirit Pet; null = not looked up / lookup not back yet
    private static volatile long startMillis; // wall-clock run start (Mort line) — local time fallback when the sidebar clock is absent
    private static volatile long watcherMillis; // when the Watcher's "you may pass" line was seen
    private static volatile int lastClearedPct = -1; // to detect the blood-clear transition
    // Calculated scores.
    private static volatile int score, skillScore, exploreScore, speedScore, bonusScore;
    private static volatile int secretScore;


    // ── Public read-only state ──────────────────────────────────────────────
    public static int score() { return score; }
    public static int skill() { return skillScore; }
    public static int explore() { return exploreScore; }
    public static int speed() { return speedScore; }
    public static int bonus() { return bonusScore; }
    public static int crypts() { return crypts; }
    public static int deaths() { return deaths; }
    public static int secretsFound() { return (int) Math.round(secretPercent); }
    public static int secretCount() { return secretCount; }
    // Total floor secrets estimated from count ÷ percentage. 0 until both are read.
    public static int totalSecrets() {
        if (secretCount == 0 || secretPercent <= 0) return 0;
        // Scales the found count up to 100%. For example, 20 secrets at 50% gives 100 / 50 * 20 +
        // 0.5, which floors to 40.
        return (int) Math.floor(100.0 / secretPercent * secretCount + 0.5);
    }
    public static boolean mimic() { return mimicKilled; }
    public static boolean prince() { return princeKilled; }
    public static boolean bat() { return batKilled; }
    // Paul bonus from either the election API or the manual config toggle.
    public static boolean paulBonus() {
        return paulActive || AbdiksConfig.get().dungeonScorePaul;
    }

    // Throttled to once per MAYOR_REFRESH_MS; fully async, a failed lookup leaves paulActive unchanged.
    private static void refreshMayor() {
        long now = System.currentTimeMillis();
        // The timestamp is set before the request, so a failed or non-200 lookup also waits the
        // full hour before the next try.
        if (mayorCheckedAt != 0 && now - mayorCheckedAt < MAYOR_REFRESH_MS) return;
        mayorCheckedAt = now;
        HTTP.sendAsync(java.net.http.HttpRequest.newBuilder()
                        .uri(java.net.URI.create(ELECTION_URL))
                        .timeout(java.time.Duration.ofSeconds(10))
                        .GET().build(), java.net.http.HttpResponse.BodyHandlers.ofString())
                .thenAccept(resp -> {
                    if (resp.statusCode() != 200) return;
                    com.google.gson.JsonObject root = com.google.gson.JsonParser
                            .parseString(resp.body()).getAsJsonObject();
                    com.google.gson.JsonObject mayor = root.getAsJsonObject("mayor");
                    if (mayor == null || !mayor.has("name")) return;
                    boolean paul = "Paul".equalsIgnoreCase(mayor.get("name").getAsString());
                    boolean ezpz = false;
                    if (mayor.has("perks")) {
                        for (com.google.gson.JsonElement p : mayor.getAsJsonArray("perks")) {
                            com.google.gson.JsonObject perk = p.getAsJsonObject();
                            if (perk.has("name") && "EZPZ".equalsIgnoreCase(perk.get("name").getAsString())) ezpz = true;
                        }
                    }
                    // A minister holding EZPZ also counts as the Paul bonus.
                    com.google.gson.JsonObject minister = mayor.getAsJsonObject("minister");
                    if (minister != null && minister.has("perk")) {
                        com.google.gson.JsonObject mp = minister.getAsJsonObject("perk");
                        if (mp.has("name") && "EZPZ".equalsIgnoreCase(mp.get("name").getAsString())) {
                            ezpz = true;
                            paul = true;
                        }
                    }
                    // The bonus needs both Paul (or an EZPZ minister) and the EZPZ perk. A
                    // response with name but no perks leaves it false.
                    paulActive = paul && ezpz;
                })
                .exceptionally(t -> {
                    System.out.println("[AbdiksMod] Mayor check failed: " + t);
                    return null;
                });
    }

    public static void reset() {
        completedRooms = crypts = deaths = tabDeaths = chatDeaths = 0;
        puzzleTotal = puzzleIncomplete = secretCount = 0;
        secretPercent = clearPercent = 0;
        secondsElapsed = 0;
        mimicKilled = princeKilled = batKilled = bloodDone = inBoss = blazeDone = tabDeathsSeen = endLogged = reached270 = reached300 = false;
        watcherMillis = 0;
        batKillers.clear();
        lastClearedPct = -1;
        firstDeathSpirit = null;
        startMillis = 0;
        secretScore = bonusScore = speedScore = exploreScore = skillScore = score = 0;
    }

    private static final String[] MIMIC_MESSAGES =
            {"mimic dead", "mimic killed", "$skytils-dungeon-score-mimic$", "child destroyed!",
                    "mimic obliterated!", "mimic exorcised!", "mimic destroyed!", "mimic annhilated!",
                    "breefing killed", "breefing dead"};
    private static final String[] PRINCE_MESSAGES =
            {"prince dead", "prince killed", "prince slain", "$skytils-dungeon-score-prince$"};
    private static final String[] BAT_MESSAGES = {"bat dead", "bat killed", "bat slain", "$skytils-dungeon-score-bat$"};
    // Party chat line: "party > " prefix, optional [rank] tag, sender, message.
    private static final Pattern PARTY_CHAT = Pattern.compile("^party > (?:\\[[^]]+] )?(\\w+): (.+)$");
    private static final String HYPIXEL_PRINCE = "a prince falls. +1 bonus score";
    private static final String HYPIXEL_BAT = "a bat has been slain. +1 bonus score";

    private static final Pattern MIMIC_CHARM =
            Pattern.compile("charm you charmed a mimic and captured (?:\\d+ shards from it|its shard)\\.");
    private static final Pattern MIMIC_FLOORS = Pattern.compile("[FM][67]");
    private static final String WATCHER_CLEARED = "[BOSS] The Watcher: You have proven yourself. You may pass.";
    // Mort's opening line marks a new run (reset + start the clock).
    private static final String MORT_START = "[NPC] Mort: You should find it useful if you get lost.";
    // Death line; group 1 is the player's name, absent when it was us ("You were").
    private static final Pattern DEATH_LINE =
            Pattern.compile("^ ☠ (?:You were|(\\w+)) (.+?)(?: and became a ghost)?\\.$");
    // Boss entry lines; any of them marks the boss fight as started.
    private static final java.util.Set<String> BOSS_INTROS = java.util.Set.of(
            "[BOSS] Bonzo: Gratz for making it this far, but I'm basically unbeatable.",
            "[BOSS] Scarf: This is where the journey ends for you, Adventurers.",
            "[BOSS] The Professor: I was burdened with terrible news recently...",
            "[BOSS] Thorn: Welcome Adventurers! I am Thorn, the Spirit! And host of the Vegan Trials!",
            "[BOSS] Livid: Welcome, you've arrived right on time. I am Livid, the Master of Shadows.",
            "[BOSS] Sadan: So you made it all the way here... Now you wish to defy me? Sadan?!",
            "[BOSS] Maxor: WELL! WELL! WELL! LOOK WHO'S HERE!");
    // Run-end score line, e.g. "Team Score: 302 (S+)".
    private static final Pattern END_SCORE =
            Pattern.compile("^\\s*(?:Team )?Score: (\\d+) \\([SABCD]\\+?\\)\\s*$", Pattern.MULTILINE);

    private static volatile boolean wasInDungeon;
    // When we left the dungeon — only matters for the rejoin window below.
    private static volatile long leftDungeonAt;
    // Returning to the dungeon after longer than this away resets the score.
    private static final long REJOIN_WINDOW_MS = 10 * 60_000;

    public static void onChatMessage(String input) {
        try {
        if (input == null) return;
        String message = ChatSender.stripFormatting(input);
        if (message == null) return;
        String msg = message.trim();
        // Checked before the dungeon gate: a new run clears the state and starts the clock.
        if (msg.equals(MORT_START)) {
            // Mort's line always starts a fresh run, even if the previous one never logged an end
            // score.
            reset();
            startMillis = System.currentTimeMillis();
            return;
        }
        // Run-end score line: log Hypixel's number next to ours once.
        Matcher end = END_SCORE.matcher(message);
        if (end.find()) {
            if (endLogged) return;
            endLogged = true;
            System.out.println("[AbdiksMod] Dungeon score check: hypixel=" + end.group(1)
                    + " inDungeon=" + DungeonState.isInDungeon() + " " + snapshot());
            return;
        }
        if (!DungeonState.isInDungeon()) return;
        Matcher death;
        // Uses the untrimmed message because the pattern needs the leading space. Lines containing
        // "reconnected" are never counted as deaths.
        if (!message.contains("reconnected") && (death = DEATH_LINE.matcher(message)).matches()) {
            chatDeaths++;
            // Spirit pet lookup for the first death of the run only.
            if (chatDeaths == 1) lookUpSpiritPet(death.group(1) == null ? "You" : death.group(1));
        }
        String lower = msg.toLowerCase(Locale.ROOT);
        if (!princeKilled && (lower.equals(HYPIXEL_PRINCE) || containsAny(lower, PRINCE_MESSAGES))) {
            princeKilled = true;
            // Only Hypixel's own line is announced. Relayed mod messages set the flag silently, so
            // other players' announcements aren't echoed back.
            if (lower.equals(HYPIXEL_PRINCE)) announceBonus("Prince Killed!");
        }
        String floor = DungeonState.currentFloor();
        if (!mimicKilled && !inBoss && floor != null && MIMIC_FLOORS.matcher(floor).matches()
                && (MIMIC_CHARM.matcher(lower).matches() || containsAny(lower, MIMIC_MESSAGES))) {
            mimicKilled = true;
            // Same rule as the prince: only the charm line triggers an announcement.
            if (MIMIC_CHARM.matcher(lower).matches()) announceBonus("Mimic Killed!");
        }
        // Bats: our own "+1 bonus score" line credits us; party chat credits other members.
        if (batKillers.size() < MAX_BATS) {
            // Lowercased to match the lowercased chat line the sender name is taken from.
            String self = Minecraft.getInstance().getUser().getName().toLowerCase(Locale.ROOT);
            String by = null;
            if (lower.equals(HYPIXEL_BAT)) {
                by = self;
            } else {
                Matcher pc = PARTY_CHAT.matcher(lower);
                // Our own party lines are skipped. That covers the echo of our own "Bat Killed!"
                // announcement, which would otherwise credit us twice.
                if (pc.matches() && containsAny(pc.group(2), BAT_MESSAGES) && !pc.group(1).equals(self)) by = pc.group(1);
            }
            // The set holds one entry per player, so a repeated report from the same sender adds
            // no point.
            if (by != null && batKillers.add(by)) {
                batKilled = true;
                if (by.equals(self)) announceBonus("Bat Killed!");
            }
        }
        if (!blazeDone && lower.contains("blaze done")) { blazeDone = true; }
        // Only the first Watcher line is kept as the blood-clear reference.
        if (watcherMillis == 0 && msg.equals(WATCHER_CLEARED)) watcherMillis = System.currentTimeMillis();
        if (!inBoss && BOSS_INTROS.contains(msg)) { inBoss = true; }
        } catch (Throwable ignored) {
        }
    }

    private static void lookUpSpiritPet(String name) {
        // Without acceptance firstDeathSpirit stays null, which recalculate treats as having a
        // spirit pet.
        if (!com.dordevia.abdiksmod.feature.chat.ChatEula.isAccepted()) return;
        String who = "You".equals(name) ? Minecraft.getInstance().getUser().getName() : name;
        // Mort's line resets startMillis, so a result arriving after a new run has started is
        // dropped.
        long runStart = startMillis; // token: discard if a new run starts mid-lookup
        com.dordevia.abdiksmod.feature.partyreq.ProfileClient.lookup(who, r -> {
            // A failed lookup leaves the status null.
            if (startMillis != runStart || !r.ok()) return;
            firstDeathSpirit = r.summary().hasSpiritPet;
        });
    }

    private static String snapshot() {
        return "ours=" + score + " (skill " + skillScore + ", explore " + exploreScore + ", speed " + speedScore
                + ", bonus " + bonusScore
                + ") floor=" + DungeonState.currentFloor()
                + " rooms=" + completedRooms + "/" + (totalRooms()) + " cleared=" + clearPercent
                + " secrets=" + secretPercent + "% crypts=" + crypts + " deaths=" + deaths
                + " (tab " + (tabDeathsSeen ? tabDeaths : "-") + ", chat " + chatDeaths
                + ", spirit " + firstDeathSpirit + ")"
                + " puzzles=" + puzzleIncomplete + "/" + puzzleTotal
                + " mimic=" + mimicKilled + " prince=" + princeKilled + " bats=" + batKillers.size()
                + " paul=" + paulBonus()
                + " blood=" + bloodDone + " boss=" + inBoss + " time=" + secondsElapsed;
    }

    /** Post a bonus-kill announcement to party chat ("Mimic Killed!" etc). Gated by dungeonAnnounceBonus. */
    private static void announceBonus(String message) {
        if (!AbdiksConfig.get().dungeonAnnounceBonus) return;
        PartyChat.send(message);
    }

    /** Fires the 270/300 alerts once per run when the calculated score crosses them. */
    private static void checkMilestones() {
        // Both zero means no run start and no sidebar clock have been seen, so no alert can fire
        // on a stale or empty score.
        if (startMillis == 0 && secondsElapsed == 0) return;
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!reached300 && score >= 300) {
            // Reaching 300 also closes the 270 gate so its alert can't fire afterwards. The return
            // keeps it to one alert per tick even when both are crossed at once.
            reached270 = reached300 = true;
            if (cfg.dungeonScore300Alert) milestone("300 Score!", "§6300 Score!");
            return;
        }
        if (!reached270 && score >= 270) {
            reached270 = true;
            if (cfg.dungeonScore270Alert) milestone("270 Score!", "§a270 Score!");
        }
    }

    private static void milestone(String party, String title) {
        // Party chat, title and ding go out whenever the matching alert flag is on, independent of
        // dungeonAnnounceBonus.
        PartyChat.send(party);
        TitleFlash.show(title, 2, 40, 8);
        DingSoundFeature.playDing();
    }

    private static boolean containsAny(String text, String[] needles) {
        for (String needle : needles) {
            if (text.contains(needle)) return true;
        }
        return false;
    }

    public static void onTick() {
        try {
            if (!AbdiksConfig.get().dungeonScoreEnabled) return;
            boolean nowIn = DungeonState.isInDungeon();
            if (nowIn != wasInDungeon) {
                long now = System.currentTimeMillis();
                if (!nowIn) leftDungeonAt = now;
                else if (leftDungeonAt != 0 && now - leftDungeonAt > REJOIN_WINDOW_MS) reset();
                wasInDungeon = nowIn;
            }
            if (!nowIn) {
                // Clear a finished run's score once we're out.
                if (endLogged && score != 0) reset();
                return;
            }
            refreshMayor();
            readTabList();
            readSidebar();
            // Once any tab line with a death count has been seen it is authoritative. The
            // chat-counted deaths are only a fallback.
            deaths = tabDeathsSeen ? tabDeaths : chatDeaths;
            watchForMimic();
            recalculate();
            checkMilestones();
        } catch (Throwable t) {
            System.out.println("[AbdiksMod] Dungeon score failed: " + t);
        }
    }

    private static void readTabList() {
        int total = 0;
        int incomplete = 0;
        int puzzleRowsLeft = 0;
        for (String line : TabList.lines()) {
            Matcher m;
            if ((m = SECRETS.matcher(line)).find()) secretPercent = parseD(m.group(1));
            if ((m = SECRET_COUNT.matcher(line)).find()) secretCount = parseI(m.group(1));
            if ((m = CRYPTS.matcher(line)).find()) crypts = parseI(m.group(1));
            if ((m = DEATHS.matcher(line)).find()) {
                tabDeaths = parseI(m.group(1));
                tabDeathsSeen = true;
            }
            if ((m = COMPLETED.matcher(line)).find()) completedRooms = parseI(m.group(1));
            if ((m = PUZZLES.matcher(line)).find()) {
                total = parseI(m.group(1));
                puzzleRowsLeft = total;
                // The header line itself is not a puzzle row.
                continue;
            }
            // The rows right after the "Puzzles: (N)" header are the puzzles themselves.
            if (puzzleRowsLeft > 0) {
                puzzleRowsLeft--;
                // The first row that doesn't fit the puzzle shape ends the block, even if fewer
                // than N rows were read.
                if (!(m = PUZZLE_ROW.matcher(line)).matches()) {
                    puzzleRowsLeft = 0;
                    continue;
                }
                // Higher Or Lower is not counted as incomplete once the blaze is done.
                if (INCOMPLETE_PUZZLE.contains(m.group(1)) && (!blazeDone || !line.trim().startsWith("Higher Or Lower:"))) {
                    incomplete++;
                }
            }
        }
        // A tick without a header keeps the last known total rather than dropping to 0.
        if (total > 0) puzzleTotal = total;
        // Never reports more incomplete puzzles than the known total.
        puzzleIncomplete = Math.min(incomplete, Math.max(0, puzzleTotal));
    }

    private static void readSidebar() {
        for (String line : DungeonState.sidebarLines()) {
            Matcher m = ELAPSED.matcher(line);
            if (m.find()) {
                // Group 2 present means the "Xm Ys" form with optional minutes, otherwise "mm:ss".
                // Both "5m 45s" and "5:45" give 345.
                secondsElapsed = m.group(2) != null
                        ? (m.group(1) == null ? 0 : parseI(m.group(1)) * 60) + parseI(m.group(2))
                        : parseI(m.group(3)) * 60 + parseI(m.group(4));
            }
            Matcher c = CLEARED.matcher(line);
            if (c.find()) {
                int pct = parseI(c.group(1));
                // After the Watcher line, the next change of the cleared percentage means blood is done.
                if (!bloodDone && watcherMillis != 0 && lastClearedPct != -1 && pct != lastClearedPct) bloodDone = true;
                lastClearedPct = pct;
                // Stored as a fraction from 0 to 1, while secretPercent stays on a 0–100 scale.
                clearPercent = pct / 100.0;
            }
        }
    }

    // A dying baby zombie on F6/F7 (or M6/M7) is the mimic.
    private static void watchForMimic() {
        if (mimicKilled || inBoss) return;
        String floor = DungeonState.currentFloor();
        if (floor == null || !MIMIC_FLOORS.matcher(floor).matches()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        for (Entity entity : level.entitiesForRendering()) {
            // The first dying baby zombie on a mimic floor before the boss is taken as the mimic
            // and is announced.
            if (entity instanceof Zombie zombie && zombie.isBaby() && zombie.isDeadOrDying()) {
                mimicKilled = true;
                announceBonus("Mimic Killed!");
                return;
            }
        }
    }

    private static int totalRooms() {
        if (clearPercent <= 0) return 0;
        // The total is inferred from the count and the cleared fraction, and the + 0.4 only rounds
        // up from a .6 remainder. For example, 15 rooms at 0.54 gives 27.78 + 0.4, which floors to
        // 28.
        return (int) Math.floor(completedRooms / clearPercent + 0.4);
    }

    // Blood and boss rooms count as completed before the tab list credits them.
    private static int extraCompletedRooms(boolean entrance) {
        // Blood stays counted as a completed room until bloodDone, and on floors other than the
        // entrance so does the boss room until inBoss. This lets the room score reach its cap
        // before the tab list catches up.
        if (entrance) return bloodDone ? 0 : 1;
        return (bloodDone ? 0 : 1) + (inBoss ? 0 : 1);
    }

    private static void recalculate() {
        String floor = DungeonState.currentFloor();
        if (floor == null) return;
        // Floors missing from FLOORS fall back to 100% secrets and a ten-minute limit.
        Requirement req = FLOORS.getOrDefault(floor, new Requirement(100, 10 * 60));
        boolean entrance = "E".equals(floor);
        int total = totalRooms();
        int rooms = completedRooms + extraCompletedRooms(entrance);
        int roomScore80 = total != 0 ? (int) clamp(80.0 * rooms / total, 0, 80) : 0;
        int roomScore60 = total != 0 ? (int) clamp(60.0 * rooms / total, 0, 60) : 0;
        // Secrets above the floor requirement earn nothing extra. On F5 (70%) a 35% find gives 40
        // * 35 / 70 = 20, and anything from 70% up gives the full 40.
        secretScore = (int) clamp((int) (40.0 * Math.min(req.percentage(), secretPercent) / req.percentage()), 0, 40);
        int puzzlePenalty = puzzleIncomplete * 10;
        // Unknown spirit status is treated as having one (first death costs 1 instead of 2).
        boolean spirit = firstDeathSpirit == null || firstDeathSpirit;
        // Each death costs 2, with 1 refunded when spirit applies. With spirit, 3 deaths give 6 -
        // 1 = 5, and the floor at 0 stops zero deaths from adding a point.
        int deathPenalty = Math.max(0, deaths * 2 - (spirit ? 1 : 0));
        // The clamp keeps skill between 20 and 100 no matter how large the puzzle and death
        // penalties are.
        skillScore = 20 + (int) clamp(roomScore80 - puzzlePenalty - deathPenalty, 0, 80);
        exploreScore = roomScore60 + secretScore;
        // The sidebar clock wins whenever it reads above zero. The wall clock since Mort's line is
        // used only when it doesn't, and 0 seconds results if neither is known.
        int seconds = secondsElapsed <= 0 && startMillis != 0
                ? (int) ((System.currentTimeMillis() - startMillis) / 1000L) : secondsElapsed;
        speedScore = timeScore(req.timeLimit(), seconds);
        // Paul adds 10, crypts count at most 5, mimic 2, prince 1, and one point per distinct bat
        // killer.
        bonusScore = (paulBonus() ? 10 : 0) + (int) clamp(crypts, 0, 5) + (mimicKilled ? 2 : 0)
                + (princeKilled ? 1 : 0) + batKillers.size();
        // Entrance scores are scaled down to 70%.
        if (entrance) {
            // Math.round on a float, so 100 becomes 70 and 43 * 0.7 = 30.1 becomes 30.
            skillScore = Math.round(skillScore * 0.7F);
            exploreScore = Math.round(exploreScore * 0.7F);
            speedScore = Math.round(speedScore * 0.7F);
            bonusScore = Math.round(bonusScore * 0.7F);
        }
        score = skillScore + exploreScore + speedScore + bonusScore;
    }

    // Full 100 under the limit, then a stepped penalty by percentage over it.
    private static int timeScore(int limit, int seconds) {
        int base = 100;
        if (seconds < limit) return base;
        double over = (double) (seconds - limit) / limit * 100.0;
        // The cast binds before the division, so over is truncated first. With a 600 s limit, 660
        // s is 10% over and gives 100 - 5 = 95, and 695 s is 15.8% over and gives 100 - 15 / 2 =
        // 93.
        if (over < 20.0) return base - (int) over / 2;
        // The bands meet without a jump. A 600 s limit at 720 s (20% over) scores 90, at 840 s
        // (40% over) it scores 85, and at 900 s (50% over) it scores 83.
        if (over < 40.0) return base - (int) (10.0 + (over - 20.0) / 4.0);
        if (over < 50.0) return base - (int) (15.0 + (over - 40.0) / 5.0);
        if (over < 60.0) return base - (int) (17.0 + (over - 50.0) / 6.0);
        // At 60% or more over the limit the penalty keeps growing one point per 7% and is clamped
        // at 0. At exactly 60% over, (int) 18.67 = 18 gives 82, matching the end of the previous
        // band.
        return (int) clamp(base - (int) (18.666666666666668 + (over - 60.0) / 7.0), 0, 100);
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Any unparsable number reads as 0 instead of throwing.
     */
    private static int parseI(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static double parseD(String s) {
        try {
            return Double.parseDouble(s.toLowerCase(Locale.ROOT));
        } catch (Exception e) {
            return 0.0;
        }
    }
}
