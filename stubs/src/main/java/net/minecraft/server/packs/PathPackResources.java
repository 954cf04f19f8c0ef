// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.server.packs;

import java.nio.file.Path;

import net.minecraft.server.packs.repository.Pack;

/** Pack resources read from a directory (or an archive file system root). */
public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    public Path root() {
        return root;
    }

    public static class PathResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path content;

        public PathResourcesSupplier(Path content) {
            this.content = content;
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new PathPackResources(location, content);
        }
    }
}
