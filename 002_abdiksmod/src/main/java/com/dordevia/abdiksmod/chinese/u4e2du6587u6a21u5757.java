/*
 * Draws the welcome line at the given position. It uses the in-world player's name, or the session
 * name from LocalIdentity before a world is joined.
 */
package com.dordevia.abdiksmod.chinese;

import com.dordevia.abdiksmod.accessor.LocalIdentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

// 中文模块: the greeting "欢迎回来，<name>！" for the player in the world.
public final class u4e2du6587u6a21u5757 {
    private u4e2du6587u6a21u5757() {}

    public static void 渲染(GuiGraphicsExtractor ctx, int x, int y) {
        Minecraft client = Minecraft.getInstance();
        // The player's own name in the world; the session account's name before a world is joined.
        String 名字 = client.player != null ? client.player.getName().getString() : LocalIdentity.name();
        // A null name gives 欢迎回来，！.
        ctx.text(client.font, Component.literal("欢迎回来，" + (名字 != null ? 名字 : "") + "！"), x, y, 0xFFFFFFFF);
    }
}
