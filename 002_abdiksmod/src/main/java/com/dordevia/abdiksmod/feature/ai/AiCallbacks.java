/*
 * Declares the two callback shapes that the AI clients' async methods invoke: one for an answer
 * and one for a model list.
 */
package com.dordevia.abdiksmod.feature.ai;

import java.util.List;

/** Result callbacks shared by the AI platform clients. They run on the client's worker thread. */
public final class AiCallbacks {
    private AiCallbacks() {}

    /** ({@code true}, answer text) on success, ({@code false}, error message) on failure. */
    @FunctionalInterface
    public interface ResultCallback {
        void onResult(boolean success, String textOrError);
    }

    /** ({@code true}, chat-capable model names, null) or ({@code false}, null, error message). */
    @FunctionalInterface
    public interface ModelListCallback {
        /**
         * Which one of models and error is non-null depends on success.
         */
        void onResult(boolean success, List<String> models, String error);
    }
}
