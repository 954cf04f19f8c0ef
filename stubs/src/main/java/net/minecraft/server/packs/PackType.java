// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES
}
