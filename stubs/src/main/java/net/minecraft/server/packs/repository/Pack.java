// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.server.packs.repository;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;

public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final PackType type;
    private final PackSelectionConfig selectionConfig;

    private Pack(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.type = type;
        this.selectionConfig = selectionConfig;
    }

    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
                                         PackSelectionConfig selectionConfig) {
        return new Pack(location, resources, type, selectionConfig);
    }

    public PackLocationInfo location() {
        return location;
    }

    public String getId() {
        return location.id();
    }

    public PackResources open() {
        return resources.openPrimary(location);
    }

    public enum Position {
        TOP,
        BOTTOM
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }
}
