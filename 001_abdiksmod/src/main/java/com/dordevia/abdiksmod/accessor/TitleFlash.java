/*
 * Queues a title flash onto the client thread, where it sets the fade timings, the subtitle and
 * then the title on the game's HUD.
 */
package com.dordevia.abdiksmod.accessor;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The shared title flash: one big centred title through the game's own title display, with
 * fade-in, hold and fade-out in ticks. A new flash replaces the old one. Titles may carry legacy
 * colour codes, so they go in as literal text.
 */
public final class TitleFlash {
    private TitleFlash() {}

    /** Shows a title alone; any subtitle of an earlier flash is cleared. */
    public static void show(String title, int fadeInTicks, int stayTicks, int fadeOutTicks) {
        show(title, "", fadeInTicks, stayTicks, fadeOutTicks);
    }

    public static void show(String title, String subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks) {
        Minecraft mc = Minecraft.getInstance();
        // Deferred through execute so callers on any thread can use it; the three setters then run
        // together on the client thread.
        mc.execute(() -> {
            mc.gui.hud.setTimes(fadeInTicks, stayTicks, fadeOutTicks);
            // The subtitle is always set, even to an empty string, so a subtitle from an earlier
            // flash never lingers.
            mc.gui.hud.setSubtitle(Component.literal(subtitle));
            mc.gui.hud.setTitle(Component.literal(title));
        });
    }
}
