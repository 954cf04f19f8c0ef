// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui.components;

/** The tab list. */
public class PlayerTabOverlay {
}
