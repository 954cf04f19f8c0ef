// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The game's GUI layer: the HUD and the screen that is open (null = none, playing). */
public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen and opens {@code next} at the window's GUI-scaled size; null closes. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            Minecraft mc = Minecraft.getInstance();
            Window window = mc.getWindow();
            next.init(mc, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }
}
