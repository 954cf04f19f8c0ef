/*
 * Edits a plain string list through the shared editor, lowercasing each typed name before it is
 * stored; "Necron" is stored as "necron".
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.Locale;

import net.minecraft.client.gui.screens.Screen;

/**
 * Edits {@code bossBarWhitelist}: the boss bar tracks a bar whose title contains one of these
 * names. BossBarFeature compares them with the lowercased title, so they are stored lowercase.
 */
public class BossWhitelistScreen extends AbmListScreen.Strings {
    public BossWhitelistScreen(Screen parent) {
        super("Boss Whitelist", parent, AbdiksConfig.get().bossBarWhitelist, "Boss name (part of the bar title)");
    }

    @Override
    protected String normalize(String typed) {
        // Locale.ROOT keeps the lowercasing free of locale-specific rules such as the Turkish
        // dotted i.
        return typed.toLowerCase(Locale.ROOT);
    }
}
