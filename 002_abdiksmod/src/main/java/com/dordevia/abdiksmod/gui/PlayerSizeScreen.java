/*
 * Builds one column of three float rows that write the scale axes into the shared config, all
 * bounded by the same two config constants.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.gui.screens.Screen;

/**
 * Your character's width (X), height (Y) and depth (Z) scale, each kept within the config's
 * PLAYER_SIZE_SCALE_MIN..MAX.
 */
public class PlayerSizeScreen extends AbmFormScreen {
    public PlayerSizeScreen(Screen parent) {
        super("Player Size", parent);
    }

    @Override
    protected void addRows() {
        AbdiksConfig c = AbdiksConfig.get();
        float min = AbdiksConfig.PLAYER_SIZE_SCALE_MIN, max = AbdiksConfig.PLAYER_SIZE_SCALE_MAX;
        floatField("Width (X)", c.playerSizeScaleX, min, max, v -> c.playerSizeScaleX = v);
        floatField("Height (Y)", c.playerSizeScaleY, min, max, v -> c.playerSizeScaleY = v);
        floatField("Depth (Z)", c.playerSizeScaleZ, min, max, v -> c.playerSizeScaleZ = v);
        // The status line shows the bounds from the start and is built from the constants, so it
        // follows them if they change.
        status = "Each between " + min + " and " + max + ".";
    }
}
