/*
 * Builds one POST /eventsub/subscriptions body per alert type, sends all of them at once through
 * TwitchModerationClient.helix, and joins the outcomes into a single callback. Each request turns
 * its own failure into a "type message" string instead of an exception, so allOf always completes
 * normally and one failure cannot hide the others.
 */
package com.dordevia.abdiksmod.feature.twitch;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * Creates the EventSub subscriptions for an EventSub WebSocket session through Helix
 * ({@code POST /eventsub/subscriptions}, websocket transport), with the saved login.
 */
public class TwitchEventSubHelixClient {

    /**
     * This order is the order in which failures are listed in the callback text.
     */
    private static final String[] TYPES = {
            "channel.follow", "channel.subscribe", "channel.subscription.gift", "channel.raid",
            "channel.cheer", "channel.channel_points_custom_reward_redemption.add"
    };

    /**
     * Subscribes the session to every alert type of {@code broadcasterUserId}'s channel. The callback
     * runs once, on an HTTP thread: (true, "") when all succeeded, else false and the failures.
     */
    public static void subscribeAll(String broadcasterUserId, String sessionId, BiConsumer<Boolean, String> done) {
        List<CompletableFuture<String>> calls = new ArrayList<>();
        for (String type : TYPES) {
            JsonObject condition = new JsonObject();
            // Raids into the channel are keyed by the receiving broadcaster.
            condition.addProperty(type.equals("channel.raid") ? "to_broadcaster_user_id" : "broadcaster_user_id", broadcasterUserId);
            // Follows (version 2) also need a moderator; the login is the broadcaster's own.
            if (type.equals("channel.follow")) condition.addProperty("moderator_user_id", broadcasterUserId);
            JsonObject transport = new JsonObject();
            transport.addProperty("method", "websocket");
            transport.addProperty("session_id", sessionId);
            JsonObject body = new JsonObject();
            body.addProperty("type", type);
            // channel.follow is requested at version 2 and every other type at version 1.
            body.addProperty("version", type.equals("channel.follow") ? "2" : "1");
            body.add("condition", condition);
            body.add("transport", transport);
            // ok throws on a non-2xx status; handle then maps success to null and failure to text
            // such as "channel.raid HTTP 403: <message>", so the join below never throws.
            calls.add(TwitchModerationClient.helix("POST", "/eventsub/subscriptions", body.toString())
                    .thenApply(TwitchModerationClient::ok)
                    .handle((ok, ex) -> ex == null ? null : type + " " + TwitchModerationClient.errorText(ex)));
        }
        CompletableFuture.allOf(calls.toArray(new CompletableFuture[0])).thenRun(() -> {
            // join does not block here because allOf has finished; nulls are successes, so an
            // empty string means all six subscriptions succeeded.
            String failures = calls.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.joining("; "));
            done.accept(failures.isEmpty(), failures);
        });
    }
}
