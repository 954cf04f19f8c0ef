package com.dordevia.abdiksmod.accessor;

import com.dordevia.abdiksmod.command.KeyNames;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Whether a configured key is physically down right now, read off the GLFW window rather
 * than any key binding.
 */
public final class KeyState {
    private KeyState() {}

    /** @param keyName a name in the persisted form (see {@link KeyNames}) */
    public static boolean isDown(String keyName) {
        Integer code = KeyNames.code(keyName);
        // An unknown key name reads as not down.
        return code != null && isDown(code);
    }

    /**
     * @param code a GLFW code — {@code >= 0} a keyboard key, {@code < 0} a mouse button
     *             encoded as {@code -(button + 1)}
     */
    public static boolean isDown(int code) {
        // Read straight off the window, so it works for keys that have no binding.
        long window = Minecraft.getInstance().getWindow().handle();
        return code >= 0
            ? GLFW.glfwGetKey(window, code) == GLFW.GLFW_PRESS
            : GLFW.glfwGetMouseButton(window, -code - 1) == GLFW.GLFW_PRESS;
    }
}
