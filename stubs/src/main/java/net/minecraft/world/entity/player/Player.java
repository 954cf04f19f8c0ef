// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;

public class Player extends Avatar {
    private final String name;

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

    public boolean isScoping() {
        return false;
    }
}
