// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.server.packs;

import java.nio.file.Path;

import net.minecraft.server.packs.repository.Pack;

/** Pack resources read from a zip file. */
public class FilePackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path file;

    public FilePackResources(PackLocationInfo location, Path file) {
        this.location = location;
        this.file = file;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    public Path file() {
        return file;
    }

    public static class FileResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path content;

        public FileResourcesSupplier(Path content) {
            this.content = content;
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new FilePackResources(location, content);
        }
    }
}
