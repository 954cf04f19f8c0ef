// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.server.packs;

import java.nio.file.Path;

import net.minecraft.server.packs.repository.Pack;

/** Pack resources read from a zip file. */
public class FilePackResources {
    /**
     * Only keeps the path; Minecraft's supplier opens the zip.
     */
    public static class FileResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path content;

        public FileResourcesSupplier(Path content) {
            this.content = content;
        }
    }
}
