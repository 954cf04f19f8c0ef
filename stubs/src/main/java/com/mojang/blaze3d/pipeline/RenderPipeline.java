// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderPipeline {
    private final PrimitiveTopology primitiveTopology;
    private final VertexFormat vertexFormat;

    public RenderPipeline(PrimitiveTopology primitiveTopology, VertexFormat vertexFormat) {
        this.primitiveTopology = primitiveTopology;
        this.vertexFormat = vertexFormat;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    public VertexFormat getVertexFormatBinding(int index) {
        return vertexFormat;
    }
}
