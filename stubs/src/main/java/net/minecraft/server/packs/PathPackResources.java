// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.server.packs;

import java.nio.file.Path;

import net.minecraft.server.packs.repository.Pack;

/** Pack resources read from a directory (or an archive file system root). */
public class PathPackResources {
    /**
     * Only keeps the path; Minecraft's supplier opens the directory.
     */
    public static class PathResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path content;

        public PathResourcesSupplier(Path content) {
            this.content = content;
        }
    }
}
