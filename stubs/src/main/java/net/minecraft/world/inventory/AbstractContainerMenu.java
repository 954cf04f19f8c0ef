// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

public class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();

    public Slot getSlot(int index) {
        return slots.get(index);
    }
}
