// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.material.FluidState;

public class FluidStateModelSet {
    public FluidModel get(FluidState state) {
        // Every fluid state gives null here, unlike the game, which looks up its model.
        return null;
    }
}
