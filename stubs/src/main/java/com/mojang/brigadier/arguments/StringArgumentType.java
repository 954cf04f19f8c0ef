// Small working replacement for Brigadier (not served by any registry): written from the mod's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** A string argument: one space-free word, or the whole rest of the input. */
public final class StringArgumentType {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** Returns where this argument's text starting at {@code start} ends, or -1 when it is empty. */
    public int read(String input, int start) {
        // Any non-space text is a word here; Brigadier's word() accepts only letters, digits and _
        // - . +
        int end = greedy ? input.length() : input.indexOf(' ', start);
        if (end < 0) end = input.length();
        return end > start ? end : -1;
    }
}
