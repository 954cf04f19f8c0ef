/*
 * Builds a form whose text fields write the Twitch settings straight into the shared config when
 * it applies. The token row starts empty, and only a typed value replaces the stored token. Forget
 * Token applies pending rows, then blanks the token and rebuilds so the hint reads "not set".
 * After a save, onSaved reconnects from the config, but only while Twitch chat is enabled.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.twitch.TwitchChatManager;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The Twitch account: the channel whose chat is shown, the account that logs in, its user access
 * token and the Client-Id it was issued to. The token field stays empty; a typed token replaces
 * the saved one. Done reconnects Twitch chat with the new settings while it is on.
 */
public class TwitchAccountScreen extends AbmFormScreen {
    public TwitchAccountScreen(Screen parent) {
        super("Twitch Account", parent);
    }

    @Override
    protected void addRows() {
        AbdiksConfig c = AbdiksConfig.get();
        field("Channel", c.twitchChannel, s -> {
            c.twitchChannel = s;
            return null;
        });
        field("Username", c.twitchUsername, s -> {
            c.twitchUsername = s;
            return null;
        });
        field("Token", "", s -> {
            // An empty field keeps the saved token, so applying the form never wipes it.
            if (!s.isEmpty()) c.twitchOAuthToken = s;
            return null;
        }).setHint(Component.literal(c.twitchOAuthToken.isBlank() ? "not set (read-only chat)" : "saved - type to replace"));
        field("Client-Id", c.twitchClientId, s -> {
            c.twitchClientId = s;
            return null;
        });
        action("Forget Token", () -> {
            // If any row is rejected, the token is not forgotten.
            if (!apply()) return;
            c.twitchOAuthToken = "";
            status = "Token removed.";
            rebuildWidgets();
        });
    }

    @Override
    protected void onSaved() {
        if (AbdiksConfig.get().twitchChatEnabled) TwitchChatManager.connectUsingConfig();
    }
}
