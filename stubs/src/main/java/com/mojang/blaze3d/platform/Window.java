// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d.platform;

/** The game window as plain numbers: framebuffer size, GUI scale and a handle for GLFW look-ups. */
public class Window {
    private final long handle = 1L;
    private int width = 854;
    private int height = 480;
    /**
     * Fixed at 2 here; in the client the scale is set from the GUI scale option and the window
     * size.
     */
    private final int guiScale = 2;

    /** Lets the launcher or a test resize the window, as a player dragging its edge would. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }
}
