// Small working replacement for Brigadier (not served by any registry): written from the mod's callers.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Collects completions for the text typed from {@code start} on. */
public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> suggestions = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    /** The text typed so far for this argument. */
    public String getRemaining() {
        return input.substring(start);
    }

    public SuggestionsBuilder suggest(String text) {
        suggestions.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(suggestions));
    }
}
