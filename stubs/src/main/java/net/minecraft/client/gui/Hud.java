// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/** The in-game HUD: chat, boss bars and the big title. */
public class Hud {
    private final ChatComponent chat = new ChatComponent();
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private final Font font = new Font();

    private Component title;
    private Component subtitle;
    private int titleFadeInTime = 10;
    private int titleStayTime = 70;
    private int titleFadeOutTime = 20;
    /** Ticks the current title stays on screen, fades included; 0 = no title. */
    private int titleTime;

    public ChatComponent getChat() {
        return chat;
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public void setTimes(int fadeIn, int stay, int fadeOut) {
        titleFadeInTime = fadeIn;
        titleStayTime = stay;
        titleFadeOutTime = fadeOut;
        if (titleTime > 0) titleTime = fadeIn + stay + fadeOut;
    }

    public void setTitle(Component title) {
        this.title = title;
        this.titleTime = titleFadeInTime + titleStayTime + titleFadeOutTime;
    }

    public void setSubtitle(Component subtitle) {
        this.subtitle = subtitle;
    }

    /** The title on screen, or null. */
    public Component title() {
        return titleTime > 0 ? title : null;
    }

    /** The subtitle on screen, or null. */
    public Component subtitle() {
        return titleTime > 0 ? subtitle : null;
    }

    /** One game tick: counts the title down. */
    public void tick() {
        if (titleTime > 0 && --titleTime == 0) {
            title = null;
            subtitle = null;
        }
    }

    /** Draws the title and subtitle, centred, while one is showing. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (titleTime <= 0 || title == null) return;
        int cx = graphics.guiWidth() / 2;
        int cy = graphics.guiHeight() / 2;
        // Drawn at full opacity and normal size. The game draws the title four times larger and
        // the subtitle twice as large, and fades both in and out over the fade ticks.
        graphics.centeredText(font, title, cx, cy - 20, 0xFFFFFFFF);
        if (subtitle != null && !subtitle.getString().isEmpty()) {
            graphics.centeredText(font, subtitle, cx, cy, 0xFFFFFFFF);
        }
    }
}
