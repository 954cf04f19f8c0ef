// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.level.material;

public class Fluids {
    /**
     * Bare, unregistered objects told apart only by identity, unlike the game's registered fluid
     * subclasses.
     */
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid();
    public static final Fluid FLOWING_WATER = new Fluid();
    public static final Fluid LAVA = new Fluid();
    public static final Fluid FLOWING_LAVA = new Fluid();
}
