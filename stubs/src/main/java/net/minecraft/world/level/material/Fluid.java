// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.level.material;

public class Fluid {
    /**
     * One fixed state per fluid with no properties; the game's fluid states carry level and
     * falling properties.
     */
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultState;
    }
}
