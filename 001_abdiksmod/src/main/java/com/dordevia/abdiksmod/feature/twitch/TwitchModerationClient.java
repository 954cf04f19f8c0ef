/*
 * Shared Helix plumbing for the twitch package, plus the moderation commands. token, login and the
 * configured Client-Id feed helix, which builds one authenticated request; ok turns the response
 * into JSON or an exception, and errorText turns that exception back into a readable message. ban
 * and unban both go through moderate, which first resolves the broadcaster, the own account and
 * the target to user ids in one /users call. It then runs the given request and sends a single
 * line to reply.
 */
package com.dordevia.abdiksmod.feature.twitch;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Twitch Helix calls made with the saved login: user id lookups and the ban / time-out / unban
 * calls behind the {@code /twitch} moderation commands. Every call is asynchronous and its
 * callback runs on an HTTP thread.
 */
public class TwitchModerationClient {

    /**
     * The system property abdiksmod.twitch.helix.url overrides this base; helix appends the path
     * and query to it directly.
     */
    static final String HELIX_URL = System.getProperty("abdiksmod.twitch.helix.url", "https://api.twitch.tv/helix");
    /**
     * One client shared by all calls; its 10 s connect timeout is separate from the 15 s
     * per-request timeout set in helix.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** The saved login token without an "oauth:" prefix, "" when none is saved. */
    static String token() {
        String t = AbdiksConfig.get().twitchOAuthToken;
        t = t == null ? "" : t.trim();
        // A token saved as "oauth:abc" and one saved as "abc" both yield "abc", the bare value
        // that goes after "Bearer ".
        return t.startsWith("oauth:") ? t.substring("oauth:".length()) : t;
    }

    static String login(String name) {
        // Normalises a typed name: "@Bob " becomes "bob", and null becomes "".
        return name == null ? "" : name.trim().replaceFirst("^[@#]", "").toLowerCase(Locale.ROOT);
    }

    /** One Helix request with the saved Client-Id and token; {@code jsonBody} null sends no body. */
    static CompletableFuture<HttpResponse<String>> helix(String method, String pathAndQuery, String jsonBody) {
        String clientId = AbdiksConfig.get().twitchClientId;
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(HELIX_URL + pathAndQuery))
                .timeout(Duration.ofSeconds(15))
                .header("Client-Id", clientId == null ? "" : clientId.trim())
                .header("Authorization", "Bearer " + token())
                .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(jsonBody));
        // The header is set only when there is a body, so GET and DELETE are sent without it.
        if (jsonBody != null) b.header("Content-Type", "application/json");
        return HTTP.sendAsync(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The response's JSON body (empty for none); a non-2xx status throws with Helix's message. */
    static JsonObject ok(HttpResponse<String> response) {
        // A blank body becomes an empty object, so the has("message") check and callers never see
        // null.
        JsonObject body = response.body() == null || response.body().isBlank() ? new JsonObject() : JsonParser.parseString(response.body()).getAsJsonObject();
        // Integer division groups status codes by hundreds: 204 gives 2 and passes, while 401
        // gives 4 and throws.
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException("HTTP " + response.statusCode() + (body.has("message") ? ": " + body.get("message").getAsString() : ""));
        }
        return body;
    }

    static String errorText(Throwable ex) {
        // Async failures arrive wrapped in CompletionException, and the readable text, such as
        // "HTTP 403: <message>", sits on the cause.
        Throwable cause = ex instanceof CompletionException && ex.getCause() != null ? ex.getCause() : ex;
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    /** Turns a channel login into its user id; the callback gets null on any failure. */
    public static void resolveUserIdAsync(String login, Consumer<String> cb) {
        // The login is normalised for both the query and the map key, so "@Bob" looks up "bob"; an
        // unknown login and a failed call both give null.
        resolveIds(List.of(login(login))).whenComplete((ids, ex) -> cb.accept(ex == null ? ids.get(login(login)) : null));
    }

    /** Looks up several logins in one call; the map holds the ones found, by lower-case login. */
    private static CompletableFuture<Map<String, String>> resolveIds(List<String> logins) {
        // Each login becomes its own parameter, for example login=chan&login=me&login=bob.
        String query = logins.stream().map(l -> "login=" + URLEncoder.encode(l, StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        return helix("GET", "/users?" + query, null).thenApply(r -> {
            Map<String, String> ids = new HashMap<>();
            for (JsonElement e : ok(r).getAsJsonArray("data")) {
                JsonObject u = e.getAsJsonObject();
                // Keys are lower-cased to match the normalised logins that callers look up.
                ids.put(u.get("login").getAsString().toLowerCase(Locale.ROOT), u.get("id").getAsString());
            }
            return ids;
        });
    }

    /** Bans {@code user} in {@code channel}, or times them out when {@code durationSeconds} is not null. */
    static void ban(String channel, String user, Integer durationSeconds, String reason, Consumer<String> reply) {
        moderate(channel, user, ids -> {
            JsonObject data = new JsonObject();
            data.addProperty("user_id", ids[2]);
            // A duration turns the ban into a time-out, and a blank or null reason is left out of
            // the body.
            if (durationSeconds != null) data.addProperty("duration", durationSeconds);
            if (reason != null && !reason.isBlank()) data.addProperty("reason", reason);
            JsonObject body = new JsonObject();
            body.add("data", data);
            // ids comes from moderate as [channel, own account, target]; the first two go in the
            // query and the target goes in the body.
            return helix("POST", "/moderation/bans?broadcaster_id=" + ids[0] + "&moderator_id=" + ids[1], body.toString());
        }, durationSeconds != null ? "Timed out " + user + " for " + durationSeconds + "s." : "Banned " + user + ".", reply);
    }

    /** Lifts a ban or time-out of {@code user} in {@code channel}. */
    static void unban(String channel, String user, Consumer<String> reply) {
        // DELETE carries all three ids in the query and sends no body.
        moderate(channel, user, ids -> helix("DELETE", "/moderation/bans?broadcaster_id=" + ids[0]
                + "&moderator_id=" + ids[1] + "&user_id=" + ids[2], null), "Unbanned " + user + ".", reply);
    }

    /** Resolves channel, own account and target ids, makes the call and replies with the outcome. */
    private static void moderate(String channel, String user,
                                 Function<String[], CompletableFuture<HttpResponse<String>>> call,
                                 String doneText, Consumer<String> reply) {
        // This order fixes the ids positions used by ban and unban: 0 is the channel, 1 the own
        // account, 2 the target.
        List<String> logins = List.of(login(channel), login(AbdiksConfig.get().twitchUsername), login(user));
        resolveIds(logins).thenCompose(found -> {
            String[] ids = new String[3];
            for (int i = 0; i < 3; i++) {
                ids[i] = found.get(logins.get(i));
                // A login missing from the answer stops the chain before the moderation request,
                // and the reply reads, for example, "Failed: unknown Twitch user bob".
                if (ids[i] == null) throw new IllegalStateException("unknown Twitch user " + logins.get(i));
            }
            return call.apply(ids);
        }).thenApply(TwitchModerationClient::ok)
                .whenComplete((body, ex) -> reply.accept(ex == null ? doneText : "Failed: " + errorText(ex)));
    }
}
