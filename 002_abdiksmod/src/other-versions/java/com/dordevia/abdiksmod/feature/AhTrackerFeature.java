package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.chat.ChatEula;
import com.dordevia.abdiksmod.feature.market.MarketClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs background AH searches through a relay service and holds the most
 * recent results in memory.
 */
public class AhTrackerFeature {
    private static final Gson GSON = new Gson();
    private static final int CONNECT_TIMEOUT_MILLIS = 8000;
    private static final int READ_TIMEOUT_MILLIS = 8000;

    // Minimum time between query cycles: 10 minutes.
    private static final long QUERY_INTERVAL_MILLIS = 10 * 60 * 1000L;

    /**
     * Starting at zero means the first eligible tick queries at once, since any current time
     * exceeds the interval.
     */
    private static volatile long lastQueryAtMillis = 0;
    /**
     * True while a background query runs; it keeps query threads from overlapping.
     */
    private static final AtomicBoolean queryInFlight = new AtomicBoolean(false);

    public record MatchResult(int count, long lowestPrice) {}

    // Latest results, keyed as returned by the relay. Updated in place.
    private static final Map<String, MatchResult> results = new ConcurrentHashMap<>();

    /**
     * Returns the live map, not a copy, so readers see every later update.
     */
    public static Map<String, MatchResult> getResults() {
        return results;
    }

    /**
     * An empty map clears every result.
     */
    public static void setResults(Map<String, MatchResult> fresh) {
        results.clear();
        results.putAll(fresh);
    }

    /**
     * Called from the client tick loop. Cheap to call every tick — does nothing most
     * of the time, and never blocks the client on the actual network call; the query
     * itself always runs on a background thread.
     */
    public static void tickIfDue() {
        if (queryInFlight.get()) return;
        // Hold off while the market connection is active.
        if (MarketClient.isConnected()) return;
        // Only contact the relay once the user has accepted the remote-services agreement.
        if (!ChatEula.isAccepted()) return;

        List<AhWatchEntry> configured = AbdiksConfig.get().ahWatchlist;
        if (configured == null || configured.isEmpty()) return;

        long now = System.currentTimeMillis();
        // Example: a query started at time T blocks new ones until T + 600000 ms.
        if (now - lastQueryAtMillis < QUERY_INTERVAL_MILLIS) return;

        List<AhWatchEntry> watchlist = configured.stream()
                .filter(e -> e.enabled && e.query != null && !e.query.isBlank())
                .toList();
        if (watchlist.isEmpty()) return;

        // Only one caller wins this swap; the earlier get() is just a cheap early exit.
        if (!queryInFlight.compareAndSet(false, true)) return;
        // Set before the request, so a failed query also waits the full interval.
        lastQueryAtMillis = now;

        Thread thread = new Thread(() -> {
            try {
                runQuery(watchlist);
            } finally {
                // Cleared in finally so an exception cannot leave the tracker stuck as in flight.
                queryInFlight.set(false);
            }
        }, "abdiksmod-ah-tracker-query");
        // Daemon, so a pending request never keeps the process alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    private static void runQuery(List<AhWatchEntry> watchlist) {
        try {
            // Serialized as a JSON array with one object per entry, in watchlist order.
            JsonObject[] payload = new JsonObject[watchlist.size()];
            for (int i = 0; i < watchlist.size(); i++) {
                AhWatchEntry entry = watchlist.get(i);
                JsonObject entryJson = new JsonObject();
                entryJson.addProperty("query", entry.query);
                entryJson.addProperty("maxPrice", entry.maxPrice);
                entryJson.addProperty("includeEqual", entry.includeEqual);
                payload[i] = entryJson;
            }
            String body = GSON.toJson(payload);

            String url = "https://ah-service.example/query";
            HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            conn.setReadTimeout(READ_TIMEOUT_MILLIS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }

            int status = conn.getResponseCode();
            // On a non-200 status the previous results stay as they were.
            if (status != 200) return;

            String raw = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject response = GSON.fromJson(raw, JsonObject.class);
            if (response == null || !response.has("results")) return;

            Type type = new TypeToken<Map<String, MatchResultDto>>() {}.getType();
            Map<String, MatchResultDto> parsed = GSON.fromJson(response.get("results"), type);

            Map<String, MatchResult> updated = new ConcurrentHashMap<>();
            // A JSON null for "results" parses to null, leaving the map empty and clearing all
            // results.
            if (parsed != null) {
                for (Map.Entry<String, MatchResultDto> e : parsed.entrySet()) {
                    // A null value for a key throws here, and the catch then keeps the previous
                    // results.
                    updated.put(e.getKey(), new MatchResult(e.getValue().count, e.getValue().lowestPrice));
                }
            }
            // Update the existing map in place so holders of getResults() see the new data.
            results.clear();
            results.putAll(updated);
        } catch (IOException | RuntimeException e) {
            // Silent — this is a background convenience feature.
        }
    }

    // Plain mutable DTO for Gson to deserialize into.
    private static class MatchResultDto {
        /**
         * Fields missing from the response stay at 0.
         */
        int count;
        long lowestPrice;
    }
}
