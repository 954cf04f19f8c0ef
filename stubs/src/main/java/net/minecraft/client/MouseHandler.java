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

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }
}
