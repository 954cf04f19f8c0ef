/*
 * Shows recent Twitch chat from TwitchChatManager in a 200 by 120 box, falling back to a single
 * "[Twitch]" status line when no chat has arrived. drawLines is shared with TwitchAlertHudElement:
 * it takes the tail of any list and stacks it downward from the top of the box, so the newest line
 * sits lowest.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.twitch.TwitchChatManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The newest Twitch chat lines ("user: message"), oldest at the top; the connection status while there are none. */
public class TwitchChatHudElement implements HudElement {
    /**
     * Row height in pixels, package-visible so the alert box sizes and spaces its rows the same
     * way.
     */
    static final int LINE = 10;
    private static final int MAX_LINES = 12;

    @Override
    public boolean isEnabled() {
        return AbdiksConfig.get().twitchChatEnabled;
    }

    @Override
    public String id() {
        return "twitch_chat";
    }

    @Override
    public int width() {
        return 200;
    }

    @Override
    public int height() {
        // Twelve rows of 10 pixels give 120.
        return LINE * MAX_LINES;
    }

    @Override
    public void render(GuiGraphicsExtractor context, int x, int y) {
        List<String> lines = TwitchChatManager.getRecentLines();
        // An empty list would draw nothing, so the status text takes its place: "[Twitch] "
        // followed by whatever getStatusText returns.
        drawLines(context, x, y, lines.isEmpty() ? List.of("[Twitch] " + TwitchChatManager.getStatusText()) : lines,
                MAX_LINES, 0xFFFFFFFF);
    }

    @Override
    public void renderPreview(GuiGraphicsExtractor context, int x, int y) {
        drawLines(context, x, y, List.of("viewer1: hello!", "viewer2: nice run"), MAX_LINES, 0xFFFFFFFF);
    }

    /** The last {@code max} of the lines, one per row. */
    static void drawLines(GuiGraphicsExtractor context, int x, int y, List<String> lines, int max, int color) {
        Minecraft client = Minecraft.getInstance();
        int first = Math.max(0, lines.size() - max);
        for (int i = first; i < lines.size(); i++) {
            context.text(client.font, Component.literal(lines.get(i)), x, y + (i - first) * LINE, color);
        }
    }
}
