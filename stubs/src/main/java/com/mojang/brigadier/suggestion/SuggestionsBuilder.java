// Small working replacement for Brigadier (not served by any registry): written from the mod's callers.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Collects completions; this replacement does no tab completion, so none is asked for and nothing is typed. */
public class SuggestionsBuilder {
    private final List<String> suggestions = new ArrayList<>();

    /** The text typed so far for this argument. */
    public String getRemaining() {
        // Always empty here; Brigadier returns the typed text from the argument's start.
        return "";
    }

    public SuggestionsBuilder suggest(String text) {
        suggestions.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(suggestions));
    }
}
