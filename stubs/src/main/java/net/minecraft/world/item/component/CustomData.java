// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

/** An item's custom data: a compound tag handed out as copies. */
public final class CustomData {
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }
}
