// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.input;

/** A key press, repeat or release (GLFW key code). */
public record KeyEvent(int key, int scancode, int modifiers) {
}
