package com.dordevia.abdiksmod.feature.chat;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.UUID;

/**
 * Decides whether an incoming DM should be shown to you, based on your
 * client-side DM whitelist/blacklist (see AbdiksConfig).
 *
 * This is enforced CLIENT-SIDE, after the relay has already delivered the
 * message. Using UUID (Strings in config) rather than username, so a player
 * can't get around a block by just changing their name.
 */
public final class ChatDmFilter {
    private ChatDmFilter() {}

    public static boolean isAllowed(UUID sender) {
        AbdiksConfig cfg = AbdiksConfig.get();
        // With the filter off every sender passes, whatever the lists hold.
        if (!cfg.chatDmFilterEnabled) return true;

        String id = sender.toString();
        boolean inWhitelist = cfg.chatDmWhitelist.contains(id);
        boolean inBlacklist = cfg.chatDmBlacklist.contains(id);

        // Mode strings are matched exactly and case-sensitively, and any unrecognised mode behaves
        // as BLACKLIST. In BOTH, a UUID on both lists is blocked.
        return switch (cfg.chatDmFilterMode) {
            case "WHITELIST" -> inWhitelist;
            case "BOTH"      -> inWhitelist && !inBlacklist;
            default          -> !inBlacklist; // "BLACKLIST"
        };
    }
}
