// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

public interface RepositorySource {
    void loadPacks(Consumer<Pack> consumer);
}
