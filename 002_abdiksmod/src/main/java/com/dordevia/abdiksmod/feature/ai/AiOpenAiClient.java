/*
 * Talks to the OpenAI HTTP API for the "chatgpt" platform, running each call on its own daemon
 * thread and reporting through AiCallbacks. listModelsAsync fetches /models, keeps ids that look
 * chat-capable and sorts them by rank, which becomes AiFeature's fallback order. askAsync builds
 * one message list of system instruction, history and prompt, and posts it with a token cap. It
 * retries once without the cap when needed, then extracts the first choice's text. Every failure
 * becomes an exception message, and AiFeature reads that text ("HTTP 404", "HTTP 400", "BLOCKED:
 * ") to choose its next step.
 */
package com.dordevia.abdiksmod.feature.ai;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Minimal client for OpenAI's Chat Completions endpoint, used by the "chatgpt"
 * platform. Mirrors {@link AiGeminiClient}'s shape: same async callback, same
 * plain-text answer, daemon thread so an in-flight request never blocks JVM
 * exit.
 *
 * OpenAI-specific details:
 * <ul>
 *   <li>The system instruction rides as a {@code role: system} message in the
 *       same list as the conversation, not a separate top-level field.
 *   <li>A response can carry {@code refusal} instead of content - treated
 *       as a blocked answer.
 * </ul>
 */
public final class AiOpenAiClient {
    private static final Gson GSON = new Gson();

    /**
     * The base URL can be replaced with the abdiksmod.openai.url system property, which is read
     * once when the class loads.
     */
    private static final String API_BASE = System.getProperty("abdiksmod.openai.url", "https://api.openai.com/v1");

    /** Sent as the system message of every request. */
    private static final String SYSTEM_INSTRUCTION =
        "Answer in one short sentence, under 200 characters. Be extremely concise - this is going into a real-time chat message, not a document.";

    /** Output token cap for the first attempt; see {@link #ask}. */
    private static final int MAX_COMPLETION_TOKENS = 800;

    /** Error prefix that marks a safety refusal - the fallback walk stops,
     *  not hops models, when it appears. */
    private static final String BLOCKED_PREFIX = "BLOCKED: ";

    private AiOpenAiClient() {
    }

    /**
     * Fires a request on a background daemon thread and hands the result to
     * {@code callback}. On success it receives ({@code true}, answerText); on
     * failure {@code (false, errorMessage)}.
     */
    public static void askAsync(String model, String apiKey, String prompt,
                                List<AiConversation.Turn> history,
                                AiCallbacks.ResultCallback callback) {
        // A new thread per call; the callback runs on that thread, not the caller's.
        Thread worker = new Thread(() -> {
            try {
                callback.onResult(true, ask(model, apiKey, prompt, history));
            } catch (Exception e) {
                // Exceptions with no message fall back to the class name, so the callback never
                // receives a null error.
                callback.onResult(false, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            }
        }, "abdiksmod-ai-openai");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Lists the model names on the account that can answer chat requests,
     * sorted via {@link #rank}. Filters v1/models down to gpt families (plus
     * o-series reasoning models) and drops the non-chat ones (embeddings,
     * whisper, tts, dall-e, moderation, realtime/audio/image/transcribe
     * variants and others).
     */
    public static void listModelsAsync(String apiKey, AiCallbacks.ModelListCallback callback) {
        Thread worker = new Thread(() -> {
            try {
                callback.onResult(true, listModels(apiKey), null);
            } catch (Exception e) {
                // On failure the model list is null and only the error string is set.
                callback.onResult(false, null, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            }
        }, "abdiksmod-ai-openai-models");
        worker.setDaemon(true);
        worker.start();
    }

    private static List<String> listModels(String apiKey) throws IOException {
        HttpURLConnection connection = open(API_BASE + "/models", apiKey, "GET");
        // The body is read before the status is checked so an error body can go into the exception
        // message.
        String responseBody = read(connection);
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new IOException("OpenAI /models returned HTTP " + status + ": " + responseBody);
        }
        JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
        JsonArray data = root.getAsJsonArray("data");
        // A missing or empty data array becomes a discovery failure rather than an empty candidate
        // list.
        if (data == null || data.isEmpty()) {
            throw new IOException("OpenAI /models returned no models");
        }
        List<String> chat = new ArrayList<>();
        for (JsonElement element : data) {
            JsonObject model = element.getAsJsonObject();
            // Entries without an id are skipped instead of failing the whole listing.
            if (!model.has("id")) continue;
            String id = model.get("id").getAsString();
            if (isChatCapable(id)) chat.add(id);
        }
        if (chat.isEmpty()) {
            throw new IOException("OpenAI /models listed no chat-capable models");
        }
        // List.sort is stable, so models of equal rank keep the order the API listed them in.
        chat.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        return chat;
    }

    /**
     * Whether this model id looks like it can answer
     * {@code /v1/chat/completions}. Name-based because the /models response
     * carries no capability metadata.
     */
    private static boolean isChatCapable(String id) {
        String lower = id.toLowerCase(Locale.ROOT);
        String[] nonChat = {"embedding", "whisper", "tts", "dall-e", "moderation",
            "audio", "realtime", "image", "transcribe", "search", "codex"};
        // Exclusions are checked first, so an id like "gpt-4o-audio-preview" is rejected despite
        // its gpt prefix.
        for (String bad : nonChat) if (lower.contains(bad)) return false;
        return lower.startsWith("gpt") || lower.startsWith("o1") || lower.startsWith("o3")
            || lower.startsWith("o4");
    }

    /** Sort key, lower first: non-reasoning models before o-series ones,
     *  and within each group nano, then mini, then the rest. */
    private static int rank(String id) {
        String lower = id.toLowerCase(Locale.ROOT);
        boolean reasoning = lower.startsWith("o1") || lower.startsWith("o3") || lower.startsWith("o4");
        // Example: "gpt-4.1-nano" ranks 0, "gpt-4o-mini" 1, "gpt-4o" 2, and "o3-mini" 11.
        int base = reasoning ? 10 : 0;
        if (lower.contains("nano")) return base;
        if (lower.contains("mini")) return base + 1;
        return base + 2;
    }

    private static String ask(String model, String apiKey, String prompt, List<AiConversation.Turn> history) throws IOException {
        // First try with the token cap. If the model rejects the cap
        // parameter (post returns null) or spends the whole budget and comes
        // back with an empty answer, retry once without it.
        String responseBody = post(model, apiKey, prompt, history, true);
        if (responseBody != null) {
            try {
                return extractText(responseBody);
            } catch (IOException e) {
                String message = e.getMessage();
                // Only the empty-answer error leads to a retry; refusals and malformed responses
                // propagate unchanged.
                if (message == null || !message.startsWith(EMPTY_ANSWER)) throw e;
                // Setting null sends control into the uncapped retry below.
                responseBody = null;
            }
        }
        if (responseBody == null) {
            // Second and last attempt; whatever it returns or throws is final.
            responseBody = post(model, apiKey, prompt, history, false);
        }
        return extractText(responseBody);
    }

    /**
     * Shared prefix between extractText, which throws it, and ask, which recognises it.
     */
    private static final String EMPTY_ANSWER = "OpenAI returned an empty answer: ";

    private static String post(String model, String apiKey, String prompt,
                               List<AiConversation.Turn> history,
                               boolean capBudget) throws IOException {
        JsonArray messages = new JsonArray();
        // Action instructions are appended to the system message only while AiActions is enabled.
        String sysInstr = AiActions.enabled()
            ? SYSTEM_INSTRUCTION + " " + AiActions.systemAddendum()
            : SYSTEM_INSTRUCTION;
        messages.add(message("system", sysInstr));
        // History between the system instruction and the fresh question.
        if (history != null) {
            for (AiConversation.Turn turn : history) {
                messages.add(message(turn.fromUser() ? "user" : "assistant", turn.text()));
            }
        }
        messages.add(message("user", prompt));
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.add("messages", messages);
        // The cap is left out entirely on the retry rather than sent with another value.
        if (capBudget) body.addProperty("max_completion_tokens", MAX_COMPLETION_TOKENS);

        HttpURLConnection connection = open(API_BASE + "/chat/completions", apiKey, "POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        // Try-with-resources closes the request stream before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
        String responseBody = read(connection);
        int status = connection.getResponseCode();
        if (status >= 200 && status < 300) return responseBody;
        // The model rejected the token cap: null tells ask() to retry
        // without it.
        if (capBudget && status == 400 && responseBody.contains("max_completion_tokens")) {
            return null;
        }
        throw new IOException("OpenAI API returned HTTP " + status + ": " + responseBody);
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }

    private static HttpURLConnection open(String url, String apiKey, String method) throws IOException {
        URI uri = URI.create(url);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + apiKey);
        // 6 s to connect and 12 s to read. A timeout throws, reaches the callback as a failure,
        // and AiFeature then puts the model on cooldown.
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(12000);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // Error responses are read from getErrorStream, which can be null; that case yields an
        // empty body.
        InputStream stream = (status >= 200 && status < 300)
            ? connection.getInputStream()
            : connection.getErrorStream();
        if (stream == null) return "";
        return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Pulls the answer text out of {@code choices[0].message.content}.
     * Throws with the raw body in the message when the shape is off or the
     * answer is empty, except safety refusals, which throw
     * {@code BLOCKED: <refusal>} so {@link AiFeature}'s walk stops
     * immediately.
     */
    private static String extractText(String responseBody) throws IOException {
        JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
        JsonArray choices = root.getAsJsonArray("choices");
        if (choices == null || choices.isEmpty()) {
            throw new IOException("OpenAI returned no choices: " + responseBody);
        }
        JsonObject first = choices.get(0).getAsJsonObject();
        JsonObject msg = first.getAsJsonObject("message");
        // A non-null refusal is checked before content, so a refusal is never reported as an empty
        // answer.
        if (msg != null && msg.has("refusal") && !msg.get("refusal").isJsonNull()) {
            throw new IOException(BLOCKED_PREFIX + msg.get("refusal").getAsString());
        }
        if (msg == null || !msg.has("content") || msg.get("content").isJsonNull()) {
            // The EMPTY_ANSWER prefix lets ask() tell this case apart and retry without the token
            // cap.
            throw new IOException(EMPTY_ANSWER + responseBody);
        }
        String text = msg.get("content").getAsString().trim();
        if (text.isEmpty()) {
            throw new IOException(EMPTY_ANSWER + responseBody);
        }
        return text;
    }
}
