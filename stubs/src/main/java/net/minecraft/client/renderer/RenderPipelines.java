// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderPipelines {
    /** Position (3 floats) + colour (4 bytes) per vertex. */
    public static final RenderPipeline DEBUG_QUADS = new RenderPipeline(PrimitiveTopology.QUADS, new VertexFormat(16));
}
