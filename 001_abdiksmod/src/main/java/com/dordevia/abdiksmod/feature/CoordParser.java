/*
 * Tries the labelled pattern first and falls back to the bare one, returning the first match of
 * whichever finds one.
 */
package com.dordevia.abdiksmod.feature;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a coordinate triple in a plain chat line: the "x: 10, y: 64, z: -20" form that
 * {@code /abm coords} sends, or three bare numbers such as "Alex: 10 64 -20".
 */
public final class CoordParser {
    private CoordParser() {}

    public record Coord(double x, double y, double z) {}

    /**
     * A signed integer or decimal; no exponent and no leading plus sign.
     */
    private static final String NUM = "(-?\\d+(?:\\.\\d+)?)";
    private static final Pattern LABELLED = Pattern.compile(
            "(?i)\\bx\\s*[:=]\\s*" + NUM + "\\s*,?\\s*y\\s*[:=]\\s*" + NUM + "\\s*,?\\s*z\\s*[:=]\\s*" + NUM);
    /** Spaces and/or a comma; a comma directly before exactly three digits groups thousands (1,234,567). */
    private static final String SEP = "(?:\\s*,(?!\\d{3}(?!\\d))\\s*|\\s+)";
    /** Three numbers standing alone, separated by spaces and/or commas; none part of an amount. */
    private static final Pattern BARE = Pattern.compile(
            "(?<![\\w.\\-]|\\d,)" + NUM + SEP + NUM + SEP + NUM + "(?![\\w.]|,\\d{3}(?!\\d))");

    /** @return the first triple in the line, labelled form first; null when there is none */
    public static Coord parse(String plainLine) {
        if (plainLine == null) return null;
        Matcher m = LABELLED.matcher(plainLine);
        if (!m.find()) {
            m = BARE.matcher(plainLine);
            if (!m.find()) return null;
        }
        // Both patterns put x, y and z in groups 1 to 3, so one extraction serves either match.
        return new Coord(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
                Double.parseDouble(m.group(3)));
    }
}
