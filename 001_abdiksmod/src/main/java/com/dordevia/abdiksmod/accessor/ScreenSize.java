/*
 * Reads the current window's GUI-scaled width or height fresh on every call, with nothing cached,
 * so the values follow window resizes and GUI-scale changes.
 */
package com.dordevia.abdiksmod.accessor;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

/**
 * The GUI-scaled screen size, the coordinate space of the HUD. Both are 0 before the window
 * exists, which HudLayout's reflow ignores.
 */
public final class ScreenSize {
    private ScreenSize() {}

    public static int width() {
        Window window = Minecraft.getInstance().getWindow();
        return window == null ? 0 : window.getGuiScaledWidth();
    }

    public static int height() {
        Window window = Minecraft.getInstance().getWindow();
        return window == null ? 0 : window.getGuiScaledHeight();
    }
}
