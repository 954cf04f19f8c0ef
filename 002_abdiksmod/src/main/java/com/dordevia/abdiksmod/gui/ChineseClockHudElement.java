/*
 * Wraps the clock text of u4e2du6587u65f6u949f as a HUD element that the config flag switches on
 * or off, with a measured width and a fixed 10-pixel height. The live draw is handed to
 * u4e2du6587u65f6u949f.渲染, while the preview draws the prefixed current time as white text itself.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.chinese.u4e2du6587u65f6u949f;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

// Shows the Chinese clock ("现在时间：...") as a draggable HUD item,
// reusing 中文时钟's own render.
public class ChineseClockHudElement implements HudElement {

    @Override
    public boolean isEnabled() {
        return AbdiksConfig.get().中文时钟已启用;
    }

    @Override
    public String id() {
        return "chinese_clock";
    }

    @Override
    public int width() {
        Minecraft client = Minecraft.getInstance();
        // Measures one fixed sample reading rather than the current time, so the box width stays
        // the same as the clock changes.
        return client.font.width("现在时间：二十三点五十九分");
    }

    @Override
    public int height() {
        return 10;
    }

    @Override
    public void renderPreview(GuiGraphicsExtractor context, int x, int y) {
        Minecraft client = Minecraft.getInstance();
        context.text(client.font, Component.literal("现在时间："+ u4e2du6587u65f6u949f.当前时间文字()), x, y, 0xFFFFFFFF);
    }

    @Override
    public void render(GuiGraphicsExtractor context, int x, int y) {
        u4e2du6587u65f6u949f.渲染(context, x, y);
    }
}
