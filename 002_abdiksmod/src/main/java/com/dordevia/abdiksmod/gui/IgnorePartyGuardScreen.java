/*
 * Edits the ignore list through the shared string editor; normalize refuses text that is not a
 * player name and keeps valid names unchanged.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.regex.Pattern;

import net.minecraft.client.gui.screens.Screen;

/**
 * Edits {@code ignoredPlayers}, the names the Ignore Party Guard and the Party Finder marks act on
 * (whole names, any case).
 */
public class IgnorePartyGuardScreen extends AbmListScreen.Strings {
    /**
     * The whole text must be 1 to 16 letters, digits or underscores; "a-b" fails, and so does a
     * 17-character name.
     */
    private static final Pattern PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    public IgnorePartyGuardScreen(Screen parent) {
        super("Ignore List", parent, AbdiksConfig.get().ignoredPlayers, "Player name");
    }

    @Override
    protected String normalize(String typed) {
        return PLAYER_NAME.matcher(typed).matches() ? typed : fail("\"" + typed + "\" is not a player name.");
    }
}
