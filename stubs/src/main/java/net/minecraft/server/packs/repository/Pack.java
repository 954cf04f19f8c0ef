// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.server.packs.repository;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;

public class Pack {
    private final PackLocationInfo location;

    private Pack(PackLocationInfo location) {
        this.location = location;
    }

    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
                                         PackSelectionConfig selectionConfig) {
        // Reads no metadata, so unlike Minecraft it never returns null.
        return new Pack(location);
    }

    public String getId() {
        return location.id();
    }

    public enum Position {
        TOP,
        BOTTOM
    }

    /** Where a pack's resources come from. */
    public interface ResourcesSupplier {
    }
}
