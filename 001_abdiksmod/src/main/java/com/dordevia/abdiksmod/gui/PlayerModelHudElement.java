/*
 * Draws the local player's model in a fixed 50 by 80 HUD box, switched on by
 * playerModelHudEnabled, by handing the box's bounds and the player to the inventory screen's
 * entity renderer. render is the live path and renderPreview reuses it whenever a player exists,
 * so the layout editor shows the real model in a world and a white "Player" label otherwise.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

/** The player's own character, drawn like the inventory screen's preview, facing forward. */
public class PlayerModelHudElement implements HudElement {

    @Override
    public boolean isEnabled() {
        return AbdiksConfig.get().playerModelHudEnabled;
    }

    @Override
    public String id() {
        return "player_model";
    }

    @Override
    public int width() {
        return 50;
    }

    @Override
    public int height() {
        return 80;
    }

    @Override
    public void render(GuiGraphicsExtractor context, int x, int y) {
        Minecraft client = Minecraft.getInstance();
        // With no player there is no entity to hand to the renderer, so the box stays empty for
        // this frame.
        if (client.player == null) return;
        // The "mouse" sits at the box's centre so the model looks straight ahead.
        InventoryScreen.extractEntityInInventoryFollowsMouse(context, x, y, x + width(), y + height(), 35, 0.0625f,
                x + width() / 2f, y + height() / 2f, client.player);
    }

    @Override
    public void renderPreview(GuiGraphicsExtractor context, int x, int y) {
        // Checked here as well so the preview can fall back to text; calling render alone would
        // draw nothing.
        if (Minecraft.getInstance().player != null) {
            render(context, x, y);
        } else {
            context.text(Minecraft.getInstance().font, Component.literal("Player"), x, y, 0xFFFFFFFF);
        }
    }
}
