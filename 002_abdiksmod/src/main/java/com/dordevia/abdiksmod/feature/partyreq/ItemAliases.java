/*
 * Turns what a user types into item names to search for and into enchant keys. expand checks the
 * group table (the wither-blade names) before the shorthand table, and falls back to the typed
 * text. enchantKey strips an "ultimate" prefix and maps alias names. Lookups go through normalize,
 * which keeps letters only, while the public loose keeps letters and digits.
 */
package com.dordevia.abdiksmod.feature.partyreq;

import java.util.List;
import java.util.Map;

public final class ItemAliases {
    private ItemAliases() {}

    private static final List<String> WITHER_BLADES =
            List.of("Hyperion", "Astraea", "Scylla", "Valkyrie");

    private static final Map<String, List<String>> GROUPS = Map.of(
            "witherblade", WITHER_BLADES,
            "witherblades", WITHER_BLADES);

    // Common shorthands -> the exact item name to search for. Groups are checked first.
    private static final Map<String, List<String>> ITEM_SHORTHAND = Map.of(
            "aotv", List.of("Aspect of the Void"),
            "aote", List.of("Aspect of the End"),
            "sf", List.of("Shadow Fury"),
            "jujubow", List.of("Juju Shortbow"),
            "termi", List.of("Terminator"),
            "gdrag", List.of("Golden Dragon"));

    /** Lowercased letters and digits only; "" for null. */
    public static String loose(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder(raw.length());
        for (char c : raw.toCharArray()) if (Character.isLetterOrDigit(c)) sb.append(Character.toLowerCase(c));
        return sb.toString();
    }

    /**
     * For example, "Wither Blades" normalizes to "witherblades" and yields four names, and "AOTV"
     * yields "Aspect of the Void". Text matching neither table is returned unchanged as a
     * one-element list; null or blank input gives an empty list.
     */
    public static List<String> expand(String typed) {
        if (typed == null || typed.isBlank()) return List.of();
        String key = normalize(typed);
        List<String> group = GROUPS.get(key);
        if (group != null) return group;
        List<String> shorthand = ITEM_SHORTHAND.get(key);
        return shorthand != null ? shorthand : List.of(typed);
    }

    public static boolean isGroup(String typed) {
        return typed != null && GROUPS.containsKey(normalize(typed));
    }

    private static final Map<String, String> ENCHANT_ALIASES = Map.of(
            "duplex", "reiterate",
            "aspermylastemail", "reiterate",
            "donttellmetwice", "reiterate");

    /**
     * For example, "Ultimate Duplex" becomes "ultimateduplex", then "duplex", then "reiterate".
     * Null returns "", and a name that is not an alias is returned in its normalized form.
     */
    public static String enchantKey(String typed) {
        if (typed == null) return "";
        String normalized = normalize(typed);

        if (normalized.startsWith("ultimate")) {
            normalized = normalized.substring("ultimate".length());
        }

        String alias = ENCHANT_ALIASES.get(normalized);
        return alias != null ? normalize(alias) : normalized;
    }

    /**
     * Digits and punctuation are dropped, so "sf2" normalizes to "sf" and matches the shorthand
     * for Shadow Fury.
     */
    private static String normalize(String raw) {
        StringBuilder sb = new StringBuilder(raw.length());
        for (char c : raw.toCharArray()) {
            if (Character.isLetter(c)) {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }
}
