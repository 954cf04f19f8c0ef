// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
