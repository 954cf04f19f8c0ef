package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * {@link HudElement} for the boss bar. It draws nothing in game; listing it only gives the HUD editor a
 * position marker for where the boss bar sits.
 */
public class BossBarHudElement implements HudElement {
    @Override
    public boolean isEnabled() {
        AbdiksConfig cfg = AbdiksConfig.get();
        // The marker shows only while the boss bar option is on in the config.
        return cfg.bossBarEnabled;
    }

    @Override
    public String id() {
        return "boss_bar";
    }

    @Override
    public int width() {
        // The 160 x 12 box is only the editor's marker size, since nothing is drawn in game.
        return 160;
    }

    @Override
    public int height() {
        return 12;
    }

    /**
     * The editor's preview marker: a short sample label centered in the element's box, so the marker can be
     * told apart from empty space.
     */
    @Override
    public void renderPreview(GuiGraphicsExtractor context, int x, int y) {
        Minecraft client = Minecraft.getInstance();
        String previewText = "BOSS 99.9%";
        Component preview = Component.literal(previewText);
        int textWidth = client.font.width(previewText);
        // This centres the label in the 160 px box using integer halves. For example, 60 px of
        // text gives x + 80 - 30 = x + 50.
        int centeredX = x + width() / 2 - textWidth / 2;
        context.text(client.font, preview, centeredX, y, 0xFFFFFFFF);
    }

    @Override
    public void render(GuiGraphicsExtractor context, int x, int y) {
        // Nothing to draw — see the class doc above.
    }
}
