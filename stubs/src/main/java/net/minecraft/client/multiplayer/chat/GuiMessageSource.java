// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.multiplayer.chat;

public enum GuiMessageSource {
}
