// Stand-in for the Minecraft client (host): only what the mod calls, plain bodies.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

/** The cursor in window pixels and whether the game holds the mouse; the launcher moves it with setPos. */
public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public double getScaledXPos(Window window) {
        return xpos * window.getGuiScaledWidth() / window.getWidth();
    }

    public double getScaledYPos(Window window) {
        return ypos * window.getGuiScaledHeight() / window.getHeight();
    }

    public void setPos(double xpos, double ypos) {
        this.xpos = xpos;
        this.ypos = ypos;
    }

    /** Holds the mouse for the world (the last screen closed); the cursor goes to the window's middle. */
    public void grabMouse() {
        if (mouseGrabbed) return;
        mouseGrabbed = true;
        center();
    }

    /** Frees the cursor for a screen; it goes to the window's middle. */
    public void releaseMouse() {
        if (!mouseGrabbed) return;
        mouseGrabbed = false;
        center();
    }

    private void center() {
        Window window = Minecraft.getInstance().getWindow();
        xpos = window.getWidth() / 2.0;
        ypos = window.getHeight() / 2.0;
    }
}
