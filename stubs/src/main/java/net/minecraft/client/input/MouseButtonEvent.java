// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.input;

/** A mouse button event at a GUI-scaled position. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
}
