// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.server.packs;

public interface PackResources extends AutoCloseable {
    PackLocationInfo location();

    @Override
    default void close() {
    }
}
