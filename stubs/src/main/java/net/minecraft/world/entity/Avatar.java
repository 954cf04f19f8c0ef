// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.entity;

/** A humanoid shown with a player skin. */
public class Avatar extends LivingEntity {
}
