// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.server.packs.repository;

public class PackSource {
    public static final PackSource BUILT_IN = new PackSource();
}
