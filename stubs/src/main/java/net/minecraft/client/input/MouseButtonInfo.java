// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.input;

/** A mouse button (GLFW button number) and the modifier keys held. */
public record MouseButtonInfo(int button, int modifiers) {
}
