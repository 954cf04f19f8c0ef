// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer.state;

public class LightmapRenderState {
    public float blockFactor;
    public float skyFactor;
}
