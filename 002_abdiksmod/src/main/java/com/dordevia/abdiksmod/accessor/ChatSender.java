package com.dordevia.abdiksmod.accessor;

import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Distinguishes messages you yourself sent from everyone else's, using the name that
 * prefixes a chat line.
 */
public final class ChatSender {
    private ChatSender() {}

    /** @return {@link #isSentBy} for your own current username. */
    public static boolean isSentByLocalPlayer(String rawLine) {
        // Prefers the session account name and falls back to the in-world player name; with
        // neither available nothing counts as yours.
        String selfName = LocalIdentity.name();
        if (selfName == null || selfName.isBlank()) {
            var mc = Minecraft.getInstance();
            if (mc.player == null) return false;
            selfName = mc.player.getName().getString();
        }
        return isSentBy(rawLine, selfName);
    }

    /**
     * @return true if the part in front of the {@code ": "} separator starts with
     *         {@code "To "} (an outgoing whisper) or contains {@code selfName} as a whole
     *         name. Only the sender part is checked, never the message body.
     */
    public static boolean isSentBy(String rawLine, String selfName) {
        if (selfName == null || selfName.isBlank()) return false;
        String plain = stripFormatting(rawLine);
        int sep = plain.indexOf(": ");
        // A separator at index 0 leaves an empty sender, which is also rejected.
        if (sep <= 0) return false; // no "sender: message" split — a server/system line, never yours
        String sender = plain.substring(0, sep);
        // Whisper shape: "To <name>" — always you whispering someone else.
        if (sender.regionMatches(true, 0, "To ", 0, 3)) return true;
        return containsWholeName(sender, selfName);
    }

    /** Strips Minecraft section-sign color codes ("§x"). */
    public static String stripFormatting(String s) {
        if (s == null) return "";
        if (s.indexOf('§') < 0) return s;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A trailing lone '§' is dropped by itself, because the loop simply ends.
            if (c == '§') { i++; continue; } // skip the code char too
            out.append(c);
        }
        return out.toString();
    }

    /** Whole-word, case-insensitive contains ("Alex" won't match "Alex_2"). */
    public static boolean containsWholeName(String haystack, String name) {
        // ROOT locale keeps lowercasing independent of the user's default locale.
        String h = haystack.toLowerCase(Locale.ROOT);
        String n = name.toLowerCase(Locale.ROOT);
        int from = 0;
        while (true) {
            int at = h.indexOf(n, from);
            if (at < 0) return false;
            boolean leftOk = at == 0 || !isNameChar(h.charAt(at - 1));
            int end = at + n.length();
            // Example: in "[VIP] Alex: hi" the sender ends right after "Alex", so it matches;
            // "Alex_2" fails because '_' is a name char.
            boolean rightOk = end >= h.length() || !isNameChar(h.charAt(end));
            if (leftOk && rightOk) return true;
            // Advancing by one finds later occurrences, e.g. "xalex alex" fails at "xalex" but
            // matches at the second "alex".
            from = at + 1;
        }
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
