// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.server.packs;

/** A pack's resources (only named as a type here). */
public interface PackResources {
}
