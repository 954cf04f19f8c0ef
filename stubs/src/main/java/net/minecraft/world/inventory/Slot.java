// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class Slot {
    public final int x;
    public final int y;
    private ItemStack item = ItemStack.EMPTY;

    public Slot(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public boolean isActive() {
        return true;
    }

    public ItemStack getItem() {
        return item;
    }

    public boolean hasItem() {
        return !item.isEmpty();
    }

    public void set(ItemStack stack) {
        this.item = stack == null ? ItemStack.EMPTY : stack;
    }
}
