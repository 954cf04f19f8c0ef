/*
 * Holds the turns in one static deque. Every public method is synchronized on the class, so
 * recording from worker threads and reading for a new request cannot interleave.
 */
package com.dordevia.abdiksmod.feature.ai;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Short-term memory of the AI chat: the last {@link AbdiksConfig#aiHistoryMessages} messages
 * (questions and answers each count as one), sent along with every new question.
 */
public final class AiConversation {
    /** One message: the user's question or the AI's answer. */
    public record Turn(boolean fromUser, String text) {}

    private static final ArrayDeque<Turn> turns = new ArrayDeque<>();

    private AiConversation() {}

    /** Remembers one answered question, dropping the oldest messages past the limit. */
    public static synchronized void record(String prompt, String answer) {
        turns.addLast(new Turn(true, prompt));
        turns.addLast(new Turn(false, answer));
        trim();
    }

    /** The remembered messages, oldest first (a copy; the limit is applied as it is now). */
    public static synchronized List<Turn> recent() {
        // Trimming on read applies a lowered limit at once, without waiting for the next record.
        trim();
        return List.copyOf(turns);
    }

    public static synchronized void clear() {
        turns.clear();
    }

    private static void trim() {
        // A negative limit counts as 0. Turns are dropped one at a time, so an odd limit such as 3
        // can leave an answer as the oldest turn.
        int max = Math.max(0, AbdiksConfig.get().aiHistoryMessages);
        while (turns.size() > max) turns.removeFirst();
    }
}
