/*
 * Lists the Twitch alerts that TwitchAlertManager reports as visible, in a 200-pixel-wide box
 * switched on by the same twitchChatEnabled flag as the chat box. Drawing goes through
 * TwitchChatHudElement.drawLines, which keeps only the last six lines and spaces the rows by its
 * LINE height, all in one purple.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.twitch.TwitchAlertManager;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The Twitch alerts still on screen (follows, subs, raids...), newest at the bottom. */
public class TwitchAlertHudElement implements HudElement {
    private static final int MAX_LINES = 6;

    @Override
    public boolean isEnabled() {
        return AbdiksConfig.get().twitchChatEnabled;
    }

    @Override
    public String id() {
        return "twitch_alerts";
    }

    @Override
    public int width() {
        return 200;
    }

    @Override
    public int height() {
        // 10 pixels per row times six rows gives 60, the most that drawLines can fill.
        return TwitchChatHudElement.LINE * MAX_LINES;
    }

    @Override
    public void render(GuiGraphicsExtractor context, int x, int y) {
        // When more than six alerts are visible, the oldest are the ones left out.
        TwitchChatHudElement.drawLines(context, x, y, TwitchAlertManager.getVisibleAlerts(), MAX_LINES, 0xFFBF94FF);
    }

    @Override
    public void renderPreview(GuiGraphicsExtractor context, int x, int y) {
        TwitchChatHudElement.drawLines(context, x, y, List.of("Someone followed!"), MAX_LINES, 0xFFBF94FF);
    }
}
