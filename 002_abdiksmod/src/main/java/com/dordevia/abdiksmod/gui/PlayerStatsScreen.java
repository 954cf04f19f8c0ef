/*
 * Builds a two-column form over the shared config. The left column holds eight switches: seven
 * choose which stat lines appear and one turns icons on. The right column holds a colour picker
 * for each stat. Every row reads through a getter and writes through a setter on the config
 * fields, so the screen keeps no state of its own.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.gui.screens.Screen;

/**
 * The Player Stats HUD options: one toggle per stat, the icon prefix, and each stat's colour.
 */
public class PlayerStatsScreen extends AbmFormScreen {
    public PlayerStatsScreen(Screen parent) {
        super("Player Stats", parent);
    }

    @Override
    protected void addRows() {
        AbdiksConfig c = AbdiksConfig.get();
        columns(2);
        toggle("Health", () -> c.playerStatsHealthEnabled, v -> c.playerStatsHealthEnabled = v);
        toggle("Mana", () -> c.playerStatsManaEnabled, v -> c.playerStatsManaEnabled = v);
        toggle("Overflow Mana", () -> c.playerStatsOverflowManaEnabled, v -> c.playerStatsOverflowManaEnabled = v);
        toggle("Defense", () -> c.playerStatsDefenseEnabled, v -> c.playerStatsDefenseEnabled = v);
        toggle("Vitality", () -> c.playerStatsVitalityEnabled, v -> c.playerStatsVitalityEnabled = v);
        toggle("EHP", () -> c.playerStatsEhpEnabled, v -> c.playerStatsEhpEnabled = v);
        toggle("Speed", () -> c.playerStatsSpeedEnabled, v -> c.playerStatsSpeedEnabled = v);
        // Icons is not a stat, so it has no matching colour row.
        toggle("Icons", () -> c.playerStatsShowIcons, v -> c.playerStatsShowIcons = v);
        nextColumn();
        // The colour rows follow the same stat order as the switches, so the two columns line up
        // row by row.
        colorButton("Health Colour", () -> c.playerStatsHealthColor, v -> c.playerStatsHealthColor = v);
        colorButton("Mana Colour", () -> c.playerStatsManaColor, v -> c.playerStatsManaColor = v);
        colorButton("Overflow Mana Colour", () -> c.playerStatsOverflowManaColor, v -> c.playerStatsOverflowManaColor = v);
        colorButton("Defense Colour", () -> c.playerStatsDefenseColor, v -> c.playerStatsDefenseColor = v);
        colorButton("Vitality Colour", () -> c.playerStatsVitalityColor, v -> c.playerStatsVitalityColor = v);
        colorButton("EHP Colour", () -> c.playerStatsEhpColor, v -> c.playerStatsEhpColor = v);
        colorButton("Speed Colour", () -> c.playerStatsSpeedColor, v -> c.playerStatsSpeedColor = v);
    }
}
