package com.dordevia.abdiksmod.feature.dungeonmap;

import com.dordevia.abdiksmod.accessor.DungeonState;
import com.dordevia.abdiksmod.accessor.LocalIdentity;
import com.dordevia.abdiksmod.accessor.TabList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the dungeon party from the tab list: name, class, and whether that
 * teammate is dead.
 */
public final class DungeonTeam {

    private DungeonTeam() {}

    /** Colours per dungeon class. */
    public static final int ARCHER = 0xFFAA0000, BERSERK = 0xFFFFAA00, HEALER = 0xFFAA00AA,
            MAGE = 0xFF00AAAA, TANK = 0xFF00AA00, EMPTY = 0xFF000000;

    /** Matches a dungeon party entry in the tab list. */
    private static final Pattern TAB_ENTRY = Pattern.compile(
            "^\\[\\d+] (?:\\[[^]]+] )*([A-Za-z0-9_]{1,16}) .*\\((\\w+)(?: (\\w+))?\\)$");

    /** An entry may be "Name (Mage XXVII)" or "Name (DEAD)". */
    public record Member(String name, String clazz, boolean dead) {
        public int color() { return colorOf(clazz); }
    }

    /**
     * Keys are names lower-cased with Locale.ROOT. Both fields are replaced whole by immutable
     * snapshots, never edited in place. They are swapped one after the other, so a reader may
     * briefly see a new map with the old list.
     */
    private static volatile Map<String, Member> byName = Map.of();
    private static volatile List<Member> ordered = List.of();

    public static int colorOf(String clazz) {
        if (clazz == null) return EMPTY;
        return switch (clazz.toLowerCase(Locale.ROOT)) {
            case "archer" -> ARCHER;
            case "berserk" -> BERSERK;
            case "healer" -> HEALER;
            case "mage" -> MAGE;
            case "tank" -> TANK;
            default -> EMPTY;
        };
    }

    /**
     * Case-insensitive because the keys are lower-cased. A null name returns null rather than
     * throwing.
     */
    public static Member byName(String name) { return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT)); }

    /**
     * Class colour for a player name, or 0 when that player isn't in the
     * party. Dead teammates keep their class colour.
     */
    public static int colorForPlayer(String name) {
        Member m = byName(name);
        return m == null ? 0 : m.color();
    }

    public static List<Member> all() { return ordered; }

    /** Living teammates other than the local player. */
    public static List<Member> livingOthers() {
        String self = LocalIdentity.name();
        List<Member> out = new ArrayList<>();
        for (Member m : ordered)
            if (!m.dead() && (self == null || !self.equalsIgnoreCase(m.name()))) out.add(m);
        return out;
    }

    public static void onTick() {
        try {
            if (!DungeonState.isInDungeon()) {
                // Leaving the dungeon clears both snapshots. When they are already empty, no write
                // happens.
                if (!byName.isEmpty()) { byName = Map.of(); ordered = List.of(); }
                return;
            }
            Map<String, Member> found = new HashMap<>();
            List<Member> inOrder = new ArrayList<>();
            for (String line : TabList.lines()) {
                Matcher m = TAB_ENTRY.matcher(line);
                if (!m.matches()) continue;
                // Group 2 is either the class word or "DEAD". Group 3 is never read.
                String name = m.group(1), clazz = m.group(2);
                boolean dead = "DEAD".equalsIgnoreCase(clazz);
                // A dead teammate reads "(DEAD)"; keep the class they last showed.
                if (dead) {
                    // This must read byName before it is replaced below, because the old snapshot
                    // still holds last tick's class. A player already dead when first seen gets a
                    // null class, which colours as EMPTY.
                    Member previous = byName.get(name.toLowerCase(Locale.ROOT));
                    clazz = previous != null ? previous.clazz() : null;
                }
                Member member = new Member(name, clazz, dead);
                found.put(name.toLowerCase(Locale.ROOT), member);
                inOrder.add(member);
            }
            // Nothing is written only when no entry matched and the snapshot is already empty. A
            // tick with no matches still clears a non-empty snapshot.
            if (!found.isEmpty() || !byName.isEmpty()) {
                byName = Map.copyOf(found);
                ordered = List.copyOf(inOrder);
            }
        } catch (Throwable t) { System.out.println("[AbdiksMod] Dungeon team read failed: " + t); }
    }
}
