// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

/** Writes a block model's quads; the quad about to be written is {@code quadInstance}. */
public class ModelBlockRenderer {
    private final QuadInstance quadInstance;

    public ModelBlockRenderer(QuadInstance quadInstance) {
        this.quadInstance = quadInstance;
    }
}
