package com.dordevia.abdiksmod.feature.partyreq;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A named set of party entry requirements and the action taken when a player
 * misses any of them.
 */
public class PartyReqPreset {

    /** Which activity the selected completion count relates to. */
    public enum Mode {
        DUNGEON,
        KUUDRA
    }

    /** Kuudra completion counters are tier-specific, not a single overall total. */
    public enum KuudraTier {
        /**
         * label is shown to the user; apiName is the key into the summary's Kuudra completion
         * counts, used for the selected tier and the all-tier total.
         */
        BASIC("Basic Tier", "none"),
        HOT("Hot Tier", "hot"),
        BURNING("Burning Tier", "burning"),
        FIERY("Fiery Tier", "fiery"),
        INFERNAL("Infernal Tier", "infernal");

        public final String label;
        public final String apiName;

        KuudraTier(String label, String apiName) {
            this.label = label;
            this.apiName = apiName;
        }
    }

    /** The Dungeons floor the completion counts relate to. */
    public enum Floor {
        ENTRANCE("Entrance", "0"),
        F1("Floor 1", "1"), F2("Floor 2", "2"), F3("Floor 3", "3"), F4("Floor 4", "4"),
        F5("Floor 5", "5"), F6("Floor 6", "6"), F7("Floor 7", "7"),
        M1("Master Mode 1", "m1"), M2("Master Mode 2", "m2"), M3("Master Mode 3", "m3"),
        M4("Master Mode 4", "m4"), M5("Master Mode 5", "m5"), M6("Master Mode 6", "m6"),
        M7("Master Mode 7", "m7");

        public final String label;
        /** The key into the per-floor completion counts. */
        public final String completionKey;

        Floor(String label, String completionKey) {
            this.label = label;
            this.completionKey = completionKey;
        }
    }

    /** What to do when a player fails. */
    public enum Action {
        KICK, LEAVE, WARN
    }

    /** A single item requirement with any number of acceptable names. */
    public static class ItemReq {
        /**
         * Not written by describe(), so it has no effect on the preset stamp.
         */
        public String label = "Item";
        public List<String> itemNames = new ArrayList<>();
        /** Combined visible star display: upgrade stars and Dungeon Hub stars are added by the checker. */
        public int minStars = 0;
        /** Dungeon Hub master stars (0–5). */
        public int minMasterStars = 0;
        /** Any-of semantics, like {@link #itemNames}. */
        public List<String> ultimates = new ArrayList<>();
        /** 0 means any level of an accepted ultimate. */
        public int minUltimateLevel = 0;
        public List<String> reforges = new ArrayList<>();

        public ItemReq() {}

        public ItemReq(String label) {
            this.label = label;
        }

        /**
         * Also feeds the preset stamp in PartyReqFeature, so any change to this text clears cached
         * verdicts there.
         */
        public String describe() {
            StringBuilder sb = new StringBuilder();
            sb.append(itemNames.isEmpty() ? "any item" : String.join("/", prettyList(itemNames)));
            if (!reforges.isEmpty()) sb.append(" (").append(String.join("/", prettyList(reforges))).append(")");
            if (minStars > 0) sb.append(" ").append("✪".repeat(minStars));
            if (minMasterStars > 0) sb.append(" ").append(masterStarText(minMasterStars));
            if (!ultimates.isEmpty()) {
                sb.append(" + ").append(String.join("/", prettyList(ultimates)));
                if (minUltimateLevel > 0) sb.append(" ").append(romanLevel(minUltimateLevel));
            }
            return sb.toString();
        }
    }

    /**
     * Matched ignoring case against the configured active preset name, and part of the preset
     * stamp.
     */
    public String name = "New preset";
    public boolean enabled = true;

    // ---- requirements --------------------------------------------------------
    public Mode mode = Mode.DUNGEON;
    /**
     * Only one of these is used: kuudraTier in KUUDRA mode, floor in DUNGEON mode.
     */
    public KuudraTier kuudraTier = KuudraTier.INFERNAL;
    public Floor floor = Floor.M7;
    /** Empty disables gear checks. Each requirement must be met by at least one item. */
    public List<ItemReq> itemReqs = new ArrayList<>();
    /** Compared against the selected floor in DUNGEON mode or tier in KUUDRA mode. 0 = off. */
    public int minSelectedCompletions = 0;
    /** Across all dungeon floors/modes. 0 = off. */
    public int minTotalCompletions = 0;
    /** Across every Kuudra tier. 0 = off. */
    public int minTotalKuudraCompletions = 0;
    /** 0 = off. */
    public int minCataLevel = 0;
    /** Any-class semantics: at least one existing dungeon class must reach this level. 0 = off. */
    public int minClassLevel = 0;

    // ---- action ------------------------------------------------------------
    public Action action = Action.KICK;
    /** Treat an off inventory API as a failure too (otherwise it is only reported). */
    public boolean kickOnApiOff = false;
    /** Announce actions in party chat. */
    public boolean announceParty = false;
    /** Print failure details in the user's own chat. */
    public boolean announceLocal = true;

    public PartyReqPreset() {}

    public PartyReqPreset(String name) {
        this.name = name;
    }

    /**
     * Also labels the selected-completion line and is written into the preset stamp.
     */
    public String targetLabel() {
        return mode == Mode.KUUDRA ? kuudraTier.label : floor.label;
    }

    private static List<String> prettyList(List<String> raw) {
        List<String> out = new ArrayList<>(raw.size());
        for (String value : raw) {
            // Same cleaning as the checker's titleCase, except blank entries are dropped.
            String cleaned = value.replace('_', ' ').trim().toLowerCase(Locale.ROOT);
            if (cleaned.isEmpty()) continue;
            StringBuilder sb = new StringBuilder(cleaned.length());
            boolean startOfWord = true;
            for (char c : cleaned.toCharArray()) {
                sb.append(startOfWord ? Character.toUpperCase(c) : c);
                startOfWord = c == ' ';
            }
            out.add(sb.toString());
        }
        return out;
    }

    public static String romanLevel(int level) {
        // Clamped to 1–10: 0 or less gives "I", above 10 gives "X".
        return switch (Math.max(1, Math.min(level, 10))) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            default -> "X";
        };
    }

    public static String masterStarText(int count) {
        // Clamped to 0–5: 0 or less gives no text, above 5 shows five.
        return switch (Math.max(0, Math.min(count, 5))) {
            case 1 -> "➊";
            case 2 -> "➋";
            case 3 -> "➌";
            case 4 -> "➍";
            case 5 -> "➎";
            default -> "";
        };
    }
}
