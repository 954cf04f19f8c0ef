// Stand-in for the OpenAI and Gemini HTTP APIs (outside services): loopback only, replies built from each request.
package standin.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * One HTTP server on 127.0.0.1 answering both platforms from the models it holds:
 * OpenAI under {@code /v1} ({@code GET /models}, {@code POST /chat/completions}, Bearer key) and
 * Gemini under {@code /v1beta} ({@code GET /models}, {@code POST /models/<m>:generateContent},
 * {@code x-goog-api-key} header or {@code key} query). The answer names the model, repeats the
 * last user message and counts the earlier messages it was sent. No key: 401 (OpenAI) / 403
 * (Gemini); a model it doesn't hold: 404.
 */
public final class AiStandin {
    private final HttpServer server;
    private final List<String> models;

    private AiStandin(HttpServer server, List<String> models) {
        this.server = server;
        this.models = models;
    }

    /** Starts on a free loopback port with these model ids (a default mix when none is given). */
    public static AiStandin start(String... models) throws IOException {
        List<String> held = models.length > 0 ? List.of(models) : List.of("gpt-4o-mini", "text-embedding-3-small",
                "gemini-2.0-flash", "text-embedding-004");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AiStandin standin = new AiStandin(server, held);
        server.createContext("/v1/", standin::openAi);
        server.createContext("/v1beta/", standin::gemini);
        server.start();
        return standin;
    }

    /** The value for {@code abdiksmod.openai.url}. */
    public String openAiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    /** The value for {@code abdiksmod.gemini.url}. */
    public String geminiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1beta";
    }

    public void stop() {
        server.stop(0);
    }

    private void openAi(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-blank Bearer value passes; the real API also rejects an unknown key with 401.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            send(ex, 401, error(401, "Missing API key: pass it as a Bearer token."));
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (path.equals("/v1/models") && ex.getRequestMethod().equals("GET")) {
            JsonArray data = new JsonArray();
            for (String m : models) {
                JsonObject o = new JsonObject();
                o.addProperty("id", m);
                o.addProperty("object", "model");
                data.add(o);
            }
            JsonObject root = new JsonObject();
            root.addProperty("object", "list");
            root.add("data", data);
            send(ex, 200, root);
        } else if (path.equals("/v1/chat/completions") && ex.getRequestMethod().equals("POST")) {
            // A stream flag in the request is ignored: the answer always comes whole, never as the
            // server-sent events OpenAI streams.
            JsonObject req = body(ex);
            String model = req.get("model").getAsString();
            if (!models.contains(model)) {
                send(ex, 404, error(404, "The model `" + model + "` does not exist."));
                return;
            }
            String last = "";
            int earlier = -1;
            for (JsonElement e : req.getAsJsonArray("messages")) {
                JsonObject m = e.getAsJsonObject();
                String role = m.get("role").getAsString();
                if (role.equals("system")) continue;
                earlier++;
                if (role.equals("user")) last = m.get("content").getAsString();
            }
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", reply(model, last, earlier));
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            // The real completion also carries an id, a created time and a usage block, absent
            // here.
            JsonObject root = new JsonObject();
            root.addProperty("object", "chat.completion");
            root.addProperty("model", model);
            root.add("choices", choices);
            send(ex, 200, root);
        } else {
            send(ex, 404, error(404, "Unknown path " + path));
        }
    }

    private void gemini(HttpExchange ex) throws IOException {
        String key = ex.getRequestHeaders().getFirst("x-goog-api-key");
        String query = ex.getRequestURI().getQuery();
        // Any non-empty key passes, in the header or the query; the real Gemini API answers an
        // invalid key with 400.
        if ((key == null || key.isBlank()) && (query == null || !query.matches("(.*&)?key=[^&]+.*"))) {
            send(ex, 403, error(403, "Method doesn't allow unregistered callers. Please use an API key."));
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (path.equals("/v1beta/models") && ex.getRequestMethod().equals("GET")) {
            JsonArray list = new JsonArray();
            for (String m : models) {
                JsonArray methods = new JsonArray();
                // One method per model, chosen by whether its id mentions embedding; the real list
                // names several methods and adds display names and token limits.
                methods.add(m.contains("embedding") ? "embedContent" : "generateContent");
                JsonObject o = new JsonObject();
                o.addProperty("name", "models/" + m);
                o.add("supportedGenerationMethods", methods);
                list.add(o);
            }
            JsonObject root = new JsonObject();
            root.add("models", list);
            send(ex, 200, root);
        } else if (path.startsWith("/v1beta/models/") && path.endsWith(":generateContent")
                && ex.getRequestMethod().equals("POST")) {
            String model = path.substring("/v1beta/models/".length(), path.length() - ":generateContent".length());
            if (!models.contains(model)) {
                send(ex, 404, error(404, "models/" + model + " is not found."));
                return;
            }
            JsonArray contents = body(ex).getAsJsonArray("contents");
            String last = "";
            for (JsonElement e : contents) {
                JsonObject c = e.getAsJsonObject();
                if ("user".equals(c.get("role").getAsString())) {
                    last = c.getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString();
                }
            }
            JsonObject part = new JsonObject();
            part.addProperty("text", reply(model, last, contents.size() - 1));
            JsonArray parts = new JsonArray();
            parts.add(part);
            JsonObject content = new JsonObject();
            content.addProperty("role", "model");
            content.add("parts", parts);
            JsonObject candidate = new JsonObject();
            candidate.add("content", content);
            candidate.addProperty("finishReason", "STOP");
            JsonArray candidates = new JsonArray();
            candidates.add(candidate);
            // Real answers also carry usage metadata.
            JsonObject root = new JsonObject();
            root.add("candidates", candidates);
            send(ex, 200, root);
        } else {
            send(ex, 404, error(404, "Unknown path " + path));
        }
    }

    private static String reply(String model, String lastUserMessage, int earlier) {
        return model + " (" + earlier + " earlier): " + lastUserMessage;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static JsonObject error(int code, String message) {
        JsonObject err = new JsonObject();
        // Both platforms get the numeric status as code; OpenAI's real errors use a string code
        // and a type, and Gemini's add a status.
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonObject root = new JsonObject();
        root.add("error", err);
        return root;
    }

    private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
