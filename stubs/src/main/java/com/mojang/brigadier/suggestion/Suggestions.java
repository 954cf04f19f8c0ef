// Small working replacement for Brigadier (not served by any registry): written from the mod's callers.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** A finished list of completions. */
public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }
}
