// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** The player's 36 slots: 0-8 the hotbar, 9-35 the main inventory; the launcher fills them. */
public class Inventory {
    /**
     * Minecraft's inventory also indexes armour and offhand slots beyond 35.
     */
    private final ItemStack[] items = new ItemStack[36];

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
    }
}
