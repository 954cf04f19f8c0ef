// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d.platform;

public class InputConstants {
    /**
     * Empty here; the client sets the GLFW cursor mode and position.
     */
    public static void grabOrReleaseMouse(Window window, int cursorMode, double x, double y) {
    }
}
