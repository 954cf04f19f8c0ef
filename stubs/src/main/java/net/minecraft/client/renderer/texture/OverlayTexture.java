// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /**
     * Zero in this stub, unlike the game, whose no-overlay value is not zero.
     */
    public static final int NO_OVERLAY = 0;
}
