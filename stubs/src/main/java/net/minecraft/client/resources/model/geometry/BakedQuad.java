// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.resources.model.geometry;

public class BakedQuad {
}
