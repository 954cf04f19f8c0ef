/*
 * Decides whether a line typed under /twitch is a moderation command, checks its arguments and the
 * configuration in a fixed order, and passes valid commands to TwitchModerationClient.ban or
 * unban. Each failed check (missing user, then missing channel, then missing login) sends one
 * reply and still returns true, so the caller never sends the command text as chat. Only unknown
 * words and disabled moderation return false.
 */
package com.dordevia.abdiksmod.feature.twitch;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Claims the moderation commands typed after {@code /twitch} ({@code /timeout}, {@code /untimeout},
 * {@code /ban}, {@code /unban}) while moderation is enabled, and runs them through Helix.
 * Anything else is left for the caller to send as chat.
 */
public class TwitchCommandParser {

    private static final int DEFAULT_TIMEOUT_SECONDS = 600;
    /** Helix accepts time-outs of 1 second up to two weeks. */
    private static final int MAX_TIMEOUT_SECONDS = 1_209_600;

    /** Returns true when the message was a moderation command; replies may come from any thread. */
    public static boolean tryHandle(String message, Consumer<String> reply) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.twitchModerationEnabled) return false;
        // Splits into at most four words so that the fourth keeps the reason with its spaces:
        // "/timeout bob 60 spam links" gives [/timeout, bob, 60, spam links].
        String[] words = message.trim().split("\\s+", 4);
        String command = words[0].toLowerCase(Locale.ROOT);
        String usage = switch (command) {
            case "/timeout" -> "Usage: /timeout <user> [seconds] [reason]";
            case "/ban" -> "Usage: /ban <user> [reason]";
            case "/unban", "/untimeout" -> "Usage: " + command + " <user>";
            default -> null;
        };
        if (usage == null) return false;

        String user = words.length > 1 ? TwitchModerationClient.login(words[1]) : "";
        if (user.isEmpty()) {
            reply.accept(usage);
            return true;
        }
        if (TwitchModerationClient.login(cfg.twitchChannel).isEmpty()) {
            reply.accept("Set a Twitch channel first.");
            return true;
        }
        if (TwitchModerationClient.token().isEmpty() || TwitchModerationClient.login(cfg.twitchUsername).isEmpty()) {
            reply.accept("Not logged in - log in under Twitch Account Settings.");
            return true;
        }

        // Everything after the user, with its spaces kept; for /ban this whole text is the reason.
        String afterUser = words.length > 2 ? message.trim().split("\\s+", 3)[2] : "";
        switch (command) {
            case "/timeout" -> {
                int seconds = DEFAULT_TIMEOUT_SECONDS;
                String reason = afterUser;
                // A numeric third word is the duration; otherwise it begins the reason and the 600
                // s default applies, so "/timeout bob being rude" gives 600 s with reason "being
                // rude". The eight-digit cap keeps parseInt within int range.
                if (words.length > 2 && words[2].matches("\\d{1,8}")) {
                    seconds = Integer.parseInt(words[2]);
                    reason = words.length > 3 ? words[3] : "";
                    if (seconds < 1 || seconds > MAX_TIMEOUT_SECONDS) {
                        reply.accept("Time-out must be 1 to " + MAX_TIMEOUT_SECONDS + " seconds.");
                        return true;
                    }
                }
                TwitchModerationClient.ban(cfg.twitchChannel, user, seconds, reason, reply);
            }
            case "/ban" -> TwitchModerationClient.ban(cfg.twitchChannel, user, null, afterUser, reply);
            // Reached only for /unban and /untimeout, which both lift the ban with the same call.
            default -> TwitchModerationClient.unban(cfg.twitchChannel, user, reply);
        }
        return true;
    }
}
