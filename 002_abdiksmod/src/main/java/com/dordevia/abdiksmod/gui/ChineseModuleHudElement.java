/*
 * Wraps the greeting of u4e2du6587u6a21u5757 as a HUD element that its config flag switches on or
 * off, with a measured width and a fixed 10-pixel height. Live drawing is handed to
 * u4e2du6587u6a21u5757.渲染, while the preview draws a fixed sample greeting in white.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.chinese.u4e2du6587u6a21u5757;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

// Shows the welcome greeting as a draggable HUD item,
// reusing 中文模块's own render.
public class ChineseModuleHudElement implements HudElement {

    @Override
    public boolean isEnabled() {
        return AbdiksConfig.get().中文模块已启用;
    }

    @Override
    public String id() {
        return "chinese_module";
    }

    @Override
    public int width() {
        Minecraft client = Minecraft.getInstance();
        return client.font.width("欢迎回来，Player！"); // an example, for sizing only
    }

    @Override
    public int height() {
        return 10;
    }

    @Override
    public void renderPreview(GuiGraphicsExtractor context, int x, int y) {
        Minecraft client = Minecraft.getInstance();
        // Draws the same sample text that width() measures, so the preview matches the size of the
        // box.
        context.text(client.font, Component.literal("欢迎回来，Player！"), x, y, 0xFFFFFFFF);
    }

    @Override
    public void render(GuiGraphicsExtractor context, int x, int y) {
        u4e2du6587u6a21u5757.渲染(context, x, y);
    }
}
