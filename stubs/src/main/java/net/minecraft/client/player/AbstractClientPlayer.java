// Stand-in for the Minecraft client (host): only what the mod calls, plain bodies.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

/** A player as the client sees it. */
public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(String name) {
        super(name);
    }
}
