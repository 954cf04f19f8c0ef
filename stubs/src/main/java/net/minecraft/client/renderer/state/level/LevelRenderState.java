// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer.state.level;

/** What the level renderer extracted for this frame. */
public class LevelRenderState {
}
