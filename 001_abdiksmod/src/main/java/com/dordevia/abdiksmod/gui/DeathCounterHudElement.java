/*
 * Draws the death counter HUD from DeathTrackerFeature's total and per-player map, or from fixed
 * sample values in the preview. The header line always appears, even at zero deaths. Player rows
 * follow the iteration order of the map passed in, one row per entry, under the header.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.DeathTrackerFeature;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The dungeon death counter: "Deaths: N", then one "name: k" line per player who died, in the
 * order they first died, up to {@link #MAX_NAMES}.
 */
public class DeathCounterHudElement implements HudElement {
    private static final int MAX_NAMES = 5;
    private static final int LINE = 10;

    @Override
    public boolean isEnabled() {
        return AbdiksConfig.get().deathCounterEnabled;
    }

    @Override
    public String id() {
        return "death_counter";
    }

    @Override
    public int width() {
        return 100;
    }

    @Override
    public int height() {
        // A header row plus five name rows at 10 px each, which makes 60 px.
        return LINE * (1 + MAX_NAMES);
    }

    @Override
    public void render(GuiGraphicsExtractor context, int x, int y) {
        draw(context, x, y, DeathTrackerFeature.getTotalDeaths(), DeathTrackerFeature.getDeathsByPlayer());
    }

    @Override
    public void renderPreview(GuiGraphicsExtractor context, int x, int y) {
        draw(context, x, y, 3, Map.of("Alex", 2, "Steve", 1));
    }

    private static void draw(GuiGraphicsExtractor context, int x, int y, int total, Map<String, Integer> byPlayer) {
        Minecraft client = Minecraft.getInstance();
        context.text(client.font, Component.literal("Deaths: " + total), x, y, 0xFFFF5555);
        int row = 1;
        for (Map.Entry<String, Integer> e : byPlayer.entrySet()) {
            // row starts at 1, under the header, so once MAX_NAMES entries have been drawn the
            // remaining players get no row.
            if (row > MAX_NAMES) break;
            context.text(client.font, Component.literal(e.getKey() + ": " + e.getValue()), x, y + row * LINE, 0xFFFFFFFF);
            row++;
        }
    }
}
