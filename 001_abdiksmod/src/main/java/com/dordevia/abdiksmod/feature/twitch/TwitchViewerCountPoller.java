/*
 * Keeps a cached live viewer count for one channel, refreshed by a Helix /streams request at most
 * once a minute. pollIfDue runs on the caller's thread and only starts the request. The response,
 * on an HTTP thread, writes viewerCount, which getViewerCount reads. lastChannel ties each
 * response to the channel that asked for it.
 */
package com.dordevia.abdiksmod.feature.twitch;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.google.gson.JsonArray;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Polls the channel's live viewer count from Helix ({@code GET /streams}). Called every tick, so it
 * throttles itself; it skips a blank channel, disabled Twitch chat and a missing login.
 */
public class TwitchViewerCountPoller {

    private static final long POLL_INTERVAL_MILLIS = 60_000;

    private static long lastPollMillis;
    private static volatile String lastChannel = "";
    private static volatile int viewerCount = -1;

    public static void pollIfDue(String channel) {
        String login = TwitchModerationClient.login(channel);
        if (login.isEmpty() || !AbdiksConfig.get().twitchChatEnabled || TwitchModerationClient.token().isEmpty()) {
            // Clearing the channel, disabling chat or losing the token resets the state, so the
            // next valid call polls at once and shows -1 until an answer arrives.
            lastChannel = "";
            viewerCount = -1;
            return;
        }
        long now = System.currentTimeMillis();
        // A changed channel is polled at once; the old channel's count is not shown for it.
        if (login.equals(lastChannel) && now - lastPollMillis < POLL_INTERVAL_MILLIS) return;
        if (!login.equals(lastChannel)) viewerCount = -1;
        lastChannel = login;
        lastPollMillis = now;
        TwitchModerationClient.helix("GET", "/streams?user_login=" + URLEncoder.encode(login, StandardCharsets.UTF_8), null)
                .thenApply(TwitchModerationClient::ok)
                .thenAccept(body -> {
                    // An answer for a channel that is no longer polled is dropped. No data means offline.
                    if (!login.equals(lastChannel)) return;
                    JsonArray data = body.getAsJsonArray("data");
                    // A failed request skips thenAccept, so the previous count stays in place.
                    viewerCount = data.isEmpty() ? -1 : data.get(0).getAsJsonObject().get("viewer_count").getAsInt();
                });
    }

    /** The live stream's viewer count, or -1 while offline or not known yet. */
    public static int getViewerCount() {
        return viewerCount;
    }
}
