/*
 * Uses the shared string list editor as it is on the config's dropTrackerWatchlist, adding no
 * normalization, so entries are stored exactly as typed.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.gui.screens.Screen;

/**
 * Edits {@code dropTrackerWatchlist}: the Drop Tracker alerts when a nearby dungeon drop's name
 * contains one of these (any case).
 */
public class DropTrackerScreen extends AbmListScreen.Strings {
    public DropTrackerScreen(Screen parent) {
        super("Drop Tracker Watchlist", parent, AbdiksConfig.get().dropTrackerWatchlist, "Item name (or part of it)");
    }
}
