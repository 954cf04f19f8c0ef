/*
 * Shows the live viewer count from TwitchViewerCountPoller as "Viewers: N" in purple, switched on
 * by twitchChatEnabled. A negative count stands for offline or not yet known and hides the line.
 * render and renderPreview share draw, so both use the same text and colour.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.twitch.TwitchViewerCountPoller;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** "Viewers: N" while the channel is live; nothing while offline or not known yet. */
public class TwitchViewerCountHudElement implements HudElement {

    @Override
    public boolean isEnabled() {
        return AbdiksConfig.get().twitchChatEnabled;
    }

    @Override
    public String id() {
        return "twitch_viewers";
    }

    @Override
    public int width() {
        // Sized on a five-digit sample so the box keeps one width whatever the count.
        return Minecraft.getInstance().font.width("Viewers: 99999");
    }

    @Override
    public int height() {
        return 10;
    }

    @Override
    public void render(GuiGraphicsExtractor context, int x, int y) {
        int viewers = TwitchViewerCountPoller.getViewerCount();
        // Zero still draws "Viewers: 0"; only negative counts are hidden.
        if (viewers >= 0) draw(context, x, y, viewers);
    }

    @Override
    public void renderPreview(GuiGraphicsExtractor context, int x, int y) {
        // A fixed count lets the element be placed while the channel is offline.
        draw(context, x, y, 123);
    }

    private static void draw(GuiGraphicsExtractor context, int x, int y, int viewers) {
        context.text(Minecraft.getInstance().font, Component.literal("Viewers: " + viewers), x, y, 0xFFBF94FF);
    }
}
