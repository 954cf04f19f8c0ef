// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;

public class Player extends Avatar {
    private final String name;
    private final Inventory inventory = new Inventory();

    public Player(String name) {
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    /** Plain no-op here; the local player shows it in chat. */
    public void sendSystemMessage(Component message) {
    }

    public Inventory getInventory() {
        return inventory;
    }

    public boolean isScoping() {
        // Always false here; Minecraft reports true while a spyglass is in use.
        return false;
    }
}
