// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.level.material;

public class FluidState {
}
