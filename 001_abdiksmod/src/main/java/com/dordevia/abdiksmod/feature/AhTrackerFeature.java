package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.chat.ChatEula;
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
 * Queries a relay for current Auction House listings. The relay does the
 * actual matching and price math (lowest price, count below maxPrice) for
 * every configured watchlist entry at once, in one batched request.
 *
 * HTTP failures are deliberately silent rather than surfaced in chat - a
 * failed tick just leaves the last known results in place and tries again on
 * the next interval.
 */
public class AhTrackerFeature {

	private static final Gson GSON = new Gson();
	private static final int CONNECT_TIMEOUT_MILLIS = 8000;
	private static final int READ_TIMEOUT_MILLIS = 8000;
	private static final long QUERY_INTERVAL_MILLIS = 600000L;

	/** Current best match for one watched item, as reported by the relay. */
	public record MatchResult(int count, long lowestPrice) {
	}

	/**
	 * Watched-query name -> its current result. Written by the query thread,
	 * read by the overlay renderer - a ConcurrentHashMap so a fresh query
	 * reported part-way through a render never corrupts the read.
	 */
	private static final Map<String, MatchResult> results = new ConcurrentHashMap<>();

	public static Map<String, MatchResult> getResults() {
		return results;
	}

	private static volatile long lastQueryAtMillis = 0L;
	private static final AtomicBoolean queryInFlight = new AtomicBoolean(false);

	/**
	 * Called every client tick. Does nothing unless the EULA has been accepted,
	 * at least one enabled watchlist entry exists, a query isn't already in
	 * flight, and at least 10 minutes have passed since the last one - then
	 * fires the query off on a background thread so the network round trip
	 * never stalls the game's tick loop.
	 */
	public static void tickIfDue() {
		// Cheap early-out before the config is read. The compareAndSet further down is what
		// actually stops two queries from running at once.
		if (queryInFlight.get()) {
			return;
		}
		// Nothing is sent until the EULA has been accepted.
		if (!ChatEula.isAccepted()) {
			return;
		}
		List<AhWatchEntry> configured = AbdiksConfig.get().ahWatchlist;
		if (configured == null || configured.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		// lastQueryAtMillis starts at 0, so the first eligible tick passes at once. After that,
		// queries are at least 600000 ms (10 minutes) apart.
		if (now - lastQueryAtMillis < QUERY_INTERVAL_MILLIS) {
			return;
		}
		final List<AhWatchEntry> watchlist = configured.stream()
				.filter(e -> e.enabled && e.query != null && !e.query.isBlank())
				.toList();
		if (watchlist.isEmpty()) {
			return;
		}
		// Two ticks can both pass the get() check above. Only one wins this swap; the other
		// returns without starting a thread.
		if (!queryInFlight.compareAndSet(false, true)) {
			return;
		}
		// Stamped before the request is sent, so a failed query still waits the full interval
		// before the next try.
		lastQueryAtMillis = now;

		Thread thread = new Thread(() -> {
			try {
				runQuery(watchlist);
			} finally {
				// In finally so the flag clears even if runQuery throws an Error. Otherwise no
				// query would ever run again this session.
				queryInFlight.set(false);
			}
		}, "abdiksmod-ah-tracker-query");
		// Daemon, so an outstanding request never keeps the JVM alive on exit.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * POSTs every configured query (name + maxPrice + includeEqual) to the relay
	 * in a single batched request and replaces `results` with whatever it
	 * returns. Any failure (network error, non-200 status, malformed JSON)
	 * leaves `results` untouched - last known data stays displayed until a
	 * query succeeds again.
	 */
	private static void runQuery(List<AhWatchEntry> watchlist) {
		try {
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

			HttpURLConnection conn = (HttpURLConnection) URI.create(System.getProperty("abdiksmod.ahquery.url", "https://ah-relay.example/query"))
					.toURL().openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			conn.setReadTimeout(READ_TIMEOUT_MILLIS);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}

			int status = conn.getResponseCode();
			if (status != 200) {
				return;
			}
			String raw = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			JsonObject response = GSON.fromJson(raw, JsonObject.class);
			// fromJson returns null for an empty body, which is treated the same as a missing
			// "results" key.
			if (response == null || !response.has("results")) {
				return;
			}

			// Parse into a local DTO shape first, then convert to records.
			Type type = new TypeToken<Map<String, MatchResultDto>>() {
			}.getType();
			@SuppressWarnings("unchecked")
			Map<String, MatchResultDto> parsed = GSON.fromJson(response.get("results"), type);

			Map<String, MatchResult> updated = new ConcurrentHashMap<>();
			if (parsed != null) {
				for (Map.Entry<String, MatchResultDto> e : parsed.entrySet()) {
					// A null DTO value throws here and is caught below, leaving the previous
					// results in place.
					updated.put(e.getKey(), new MatchResult(e.getValue().count, e.getValue().lowestPrice));
				}
			}
			// Names missing from the reply are dropped, so the map reflects only the latest
			// successful response. They go after the new results are in, so a render meanwhile
			// never finds the map empty or half filled.
			results.putAll(updated);
			results.keySet().retainAll(updated.keySet());
		} catch (IOException | RuntimeException ignored) {
			// Silent - see class javadoc.
		}
	}

	private static class MatchResultDto {
		@SuppressWarnings("unused")
		int count;
		@SuppressWarnings("unused")
		long lowestPrice;
	}
}
