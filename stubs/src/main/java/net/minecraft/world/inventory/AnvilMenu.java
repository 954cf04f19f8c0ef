// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.inventory;

public class AnvilMenu extends AbstractContainerMenu {
    private String itemName;

    /** Returns whether the name changed. */
    public boolean setItemName(String name) {
        if (name == null || name.equals(itemName)) return false;
        itemName = name;
        return true;
    }
}
