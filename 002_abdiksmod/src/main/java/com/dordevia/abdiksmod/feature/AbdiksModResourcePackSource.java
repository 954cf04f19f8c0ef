/*
 * Offers the mod's own files to the pack repository as one client resource pack. loadPacks finds
 * the mod container and takes its first root path. It then builds the pack's location and
 * selection settings, asks resourcesSupplierFor how to read the files, and passes everything to
 * Pack.readMetaAndCreate. resourcesSupplierFor reads a normal root as a directory tree, or reads
 * the archive the mod was loaded from.
 */
package com.dordevia.abdiksmod.feature;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;

/**
 * Offers this mod's own resources as a built-in client resource pack, placed at the
 * top of the pack stack.
 */
public final class AbdiksModResourcePackSource implements RepositorySource {
    public static final AbdiksModResourcePackSource INSTANCE = new AbdiksModResourcePackSource();

    private AbdiksModResourcePackSource() {}

    @Override
    public void loadPacks(Consumer<Pack> consumer) {
        Optional<ModContainer> container = FabricLoader.getInstance().getModContainer("abdiksmod");
        // Without a container for this mod id, no pack is offered.
        if (container.isEmpty()) return;

        List<Path> roots = container.get().getRootPaths();
        if (roots.isEmpty()) return;
        // Only the first root is used; any further roots are ignored.
        Path root = roots.get(0);

        PackLocationInfo location = new PackLocationInfo(
                "abdiksmod",
                Component.literal("Abdik's Mod"),
                PackSource.BUILT_IN,
                Optional.empty());
        // The pack is required and fixed in position, so it stays enabled at the top of the stack.
        PackSelectionConfig selectionConfig = new PackSelectionConfig(true, Pack.Position.TOP, true);
        Pack.ResourcesSupplier resourcesSupplier = resourcesSupplierFor(container.get(), root);

        Pack pack = Pack.readMetaAndCreate(location, resourcesSupplier, PackType.CLIENT_RESOURCES, selectionConfig);
        // A null result means the pack metadata could not be used, and the consumer then receives
        // nothing.
        if (pack != null) consumer.accept(pack);
    }

    private static Pack.ResourcesSupplier resourcesSupplierFor(ModContainer container, Path root) {
        if (root.getFileName() != null) {
            return new PathPackResources.PathResourcesSupplier(root);
        }

        // A root without a file name is the root of an archive file system; read the
        // archive itself from the mod's origin path when one exists.
        ModOrigin origin = container.getOrigin();
        if (origin.getKind() == ModOrigin.Kind.PATH) {
            for (Path candidate : origin.getPaths()) {
                // The first origin path that is an existing regular file wins; null entries and
                // directories are skipped.
                if (candidate != null && Files.isRegularFile(candidate)) {
                    return new FilePackResources.FileResourcesSupplier(candidate);
                }
            }
        }
        // If no archive file is found, the archive root path is read as it is.
        return new PathPackResources.PathResourcesSupplier(root);
    }
}
