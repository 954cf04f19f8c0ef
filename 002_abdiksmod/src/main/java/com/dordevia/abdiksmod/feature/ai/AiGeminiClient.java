/*
 * Builds a generateContent request from the conversation history and the new prompt, posts it with
 * HttpURLConnection and extracts the answer text. listModels fetches and filters the model list in
 * the same way. open sets the key header and timeouts, and read picks the body or the error stream
 * by status. Each public method runs the blocking work on its own daemon thread and reports
 * through AiCallbacks, so any exception, including a BLOCKED one, reaches the callback as a
 * failure message.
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
 * Minimal client for Google's Gemini API ({@code generateContent}), used by the "gemini"
 * platform (the default). Same shape as {@link AiOpenAiClient}: async callback, plain-text
 * answer, daemon thread.
 *
 * Gemini-specific details:
 * <ul>
 *   <li>The key travels in the {@code x-goog-api-key} header.
 *   <li>The system instruction is the top-level {@code systemInstruction}; the conversation is
 *       {@code contents} with roles {@code user} and {@code model}.
 *   <li>A {@code promptFeedback.blockReason}, or a candidate stopped for safety without text,
 *       is a blocked answer.
 * </ul>
 */
public final class AiGeminiClient {
    private static final Gson GSON = new Gson();

    /**
     * The system property abdiksmod.gemini.url replaces the base URL. It is read once when the
     * class loads, and every endpoint is appended to it.
     */
    private static final String API_BASE = System.getProperty("abdiksmod.gemini.url",
        "https://generativelanguage.googleapis.com/v1beta");

    /** Sent as the system instruction of every request. */
    private static final String SYSTEM_INSTRUCTION =
        "Answer in one short sentence, under 200 characters. Be extremely concise - this is going into a real-time chat message, not a document.";

    /**
     * This is sent as generationConfig.maxOutputTokens on every request.
     */
    private static final int MAX_OUTPUT_TOKENS = 800;

    /** Error prefix that marks a safety refusal; see {@link AiFeature}'s fallback walk. */
    private static final String BLOCKED_PREFIX = "BLOCKED: ";

    private AiGeminiClient() {
    }

    /**
     * Fires a request on a background daemon thread; the callback gets ({@code true}, answer)
     * or ({@code false}, error message).
     */
    public static void askAsync(String model, String apiKey, String prompt,
                                List<AiConversation.Turn> history,
                                AiCallbacks.ResultCallback callback) {
        // A new thread is made for each request. Being a daemon, it does not keep the JVM alive on
        // exit.
        Thread worker = new Thread(() -> {
            try {
                callback.onResult(true, ask(model, apiKey, prompt, history));
            } catch (Exception e) {
                // An exception without a message is reported by its simple class name, so the
                // callback never gets a null error.
                callback.onResult(false, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            }
        }, "abdiksmod-ai-gemini");
        worker.setDaemon(true);
        worker.start();
    }

    /** Lists the gemini models on the key that support generateContent, sorted via {@link #rank}. */
    public static void listModelsAsync(String apiKey, AiCallbacks.ModelListCallback callback) {
        Thread worker = new Thread(() -> {
            try {
                callback.onResult(true, listModels(apiKey), null);
            } catch (Exception e) {
                callback.onResult(false, null, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            }
        }, "abdiksmod-ai-gemini-models");
        worker.setDaemon(true);
        worker.start();
    }

    private static List<String> listModels(String apiKey) throws IOException {
        // Only one request is made, asking for up to 1000 models. No further pages are fetched.
        HttpURLConnection connection = open(API_BASE + "/models?pageSize=1000", apiKey, "GET");
        // read already calls getResponseCode, so the body is read before the status is checked and
        // can go into the error message.
        String responseBody = read(connection);
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new IOException("Gemini /models returned HTTP " + status + ": " + responseBody);
        }
        JsonArray models = JsonParser.parseString(responseBody).getAsJsonObject().getAsJsonArray("models");
        List<String> chat = new ArrayList<>();
        if (models != null) {
            for (JsonElement element : models) {
                JsonObject model = element.getAsJsonObject();
                if (!model.has("name")) continue;
                String id = model.get("name").getAsString();
                // A name of the form "models/<id>" loses its prefix, so the id can be put straight
                // into the generateContent path.
                if (id.startsWith("models/")) id = id.substring("models/".length());
                if (supportsGenerate(model) && isChatCapable(id)) chat.add(id);
            }
        }
        if (chat.isEmpty()) {
            // An empty filtered list counts as a failure, so success always carries at least one
            // model.
            throw new IOException("Gemini /models listed no chat-capable models");
        }
        // List.sort is stable, so models with the same rank keep the API's order. Example:
        // gemini-flash-lite ranks 0, gemini-flash 1, gemini-pro 2 and gemini-flash-preview 11.
        chat.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        return chat;
    }

    private static boolean supportsGenerate(JsonObject model) {
        JsonArray methods = model.getAsJsonArray("supportedGenerationMethods");
        if (methods == null) return false;
        // A model with no supportedGenerationMethods array, or without generateContent in it, is
        // left out.
        for (JsonElement m : methods) if ("generateContent".equals(m.getAsString())) return true;
        return false;
    }

    /** Gemini text models only: no embedding, speech, image or live variants. */
    private static boolean isChatCapable(String id) {
        String lower = id.toLowerCase(Locale.ROOT);
        String[] nonChat = {"embedding", "tts", "image", "audio", "live", "aqa"};
        for (String bad : nonChat) if (lower.contains(bad)) return false;
        // After the non-chat words are excluded anywhere in the id, the id must still start with
        // gemini.
        return lower.startsWith("gemini");
    }

    /** Sort key, lower first: stable before preview/experimental, and lite, then flash, then the rest. */
    private static int rank(String id) {
        String lower = id.toLowerCase(Locale.ROOT);
        // Any id containing "exp" also counts as experimental and moves 10 ranks down.
        int base = (lower.contains("preview") || lower.contains("exp")) ? 10 : 0;
        if (lower.contains("lite")) return base;
        if (lower.contains("flash")) return base + 1;
        return base + 2;
    }

    private static String ask(String model, String apiKey, String prompt, List<AiConversation.Turn> history) throws IOException {
        JsonArray contents = new JsonArray();
        // History turns come first, oldest first, mapped to the roles user and model. The new
        // prompt is always the last user entry.
        if (history != null) {
            for (AiConversation.Turn turn : history) {
                contents.add(content(turn.fromUser() ? "user" : "model", turn.text()));
            }
        }
        contents.add(content("user", prompt));
        // When AiActions is enabled, its addendum is joined to the fixed instruction with a space.
        String sysInstr = AiActions.enabled()
            ? SYSTEM_INSTRUCTION + " " + AiActions.systemAddendum()
            : SYSTEM_INSTRUCTION;
        JsonObject body = new JsonObject();
        body.add("systemInstruction", content(null, sysInstr));
        body.add("contents", contents);
        JsonObject generationConfig = new JsonObject();
        generationConfig.addProperty("maxOutputTokens", MAX_OUTPUT_TOKENS);
        body.add("generationConfig", generationConfig);

        // The model id goes into the path unchanged, in the same form listModels returns it.
        HttpURLConnection connection = open(API_BASE + "/models/" + model + ":generateContent", apiKey, "POST");
        connection.setRequestProperty("Content-Type", "application/json");
        // This must be set before getOutputStream so the connection accepts a request body.
        // Closing the stream in try-with-resources finishes the body before the response is read.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
        String responseBody = read(connection);
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new IOException("Gemini API returned HTTP " + status + ": " + responseBody);
        }
        return extractText(responseBody);
    }

    /** {@code {role, parts:[{text}]}}; the system instruction has no role. */
    private static JsonObject content(String role, String text) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        JsonArray parts = new JsonArray();
        parts.add(part);
        JsonObject c = new JsonObject();
        if (role != null) c.addProperty("role", role);
        c.add("parts", parts);
        return c;
    }

    private static HttpURLConnection open(String url, String apiKey, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("x-goog-api-key", apiKey);
        // 6 seconds to connect and 12 seconds to read, so a stalled request ends with an exception
        // that reaches the callback.
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(12000);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // Non-2xx responses carry their body on the error stream. When that stream is null, the
        // body is taken as empty.
        InputStream stream = (status >= 200 && status < 300)
            ? connection.getInputStream()
            : connection.getErrorStream();
        if (stream == null) return "";
        return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Joins the text parts of {@code candidates[0].content} (thought parts skipped). A blocked
     * prompt or a safety stop without text throws {@code BLOCKED: <reason>}; any other empty or
     * odd answer throws with the raw body.
     */
    private static String extractText(String responseBody) throws IOException {
        // A prompt-level block is reported before the candidates are looked at.
        JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
        JsonObject feedback = root.getAsJsonObject("promptFeedback");
        if (feedback != null && feedback.has("blockReason")) {
            throw new IOException(BLOCKED_PREFIX + feedback.get("blockReason").getAsString());
        }
        JsonArray candidates = root.getAsJsonArray("candidates");
        if (candidates == null || candidates.isEmpty()) {
            throw new IOException("Gemini returned no candidates: " + responseBody);
        }
        // Only the first candidate is read. Parts without text, and parts marked thought, add
        // nothing.
        JsonObject first = candidates.get(0).getAsJsonObject();
        StringBuilder text = new StringBuilder();
        JsonObject content = first.getAsJsonObject("content");
        JsonArray parts = content == null ? null : content.getAsJsonArray("parts");
        if (parts != null) {
            for (JsonElement p : parts) {
                JsonObject part = p.getAsJsonObject();
                boolean thought = part.has("thought") && part.get("thought").getAsBoolean();
                if (!thought && part.has("text")) text.append(part.get("text").getAsString());
            }
        }
        String answer = text.toString().trim();
        if (answer.isEmpty()) {
            // With no text, the finish reason decides the error. SAFETY, PROHIBITED_CONTENT,
            // BLOCKLIST or SPII give BLOCKED: <reason>; any other reason, or a missing one, gives
            // the raw body.
            String reason = first.has("finishReason") ? first.get("finishReason").getAsString() : "";
            if (reason.equals("SAFETY") || reason.equals("PROHIBITED_CONTENT") || reason.equals("BLOCKLIST")
                    || reason.equals("SPII")) {
                throw new IOException(BLOCKED_PREFIX + reason);
            }
            throw new IOException("Gemini returned an empty answer: " + responseBody);
        }
        return answer;
    }
}
