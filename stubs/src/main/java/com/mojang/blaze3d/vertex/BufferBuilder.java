// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

import java.nio.ByteBuffer;

import org.joml.Matrix4fc;

/** Counts the vertices added; build() returns a MeshData of that size, or null when empty. */
public class BufferBuilder implements VertexConsumer {
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int vertexCount;

    public BufferBuilder(ByteBufferBuilder buffer, PrimitiveTopology topology, VertexFormat format) {
        this.topology = topology;
        this.format = format;
    }

    public MeshData build() {
        if (vertexCount == 0) {
            return null;
        }
        int indexCount = topology == PrimitiveTopology.QUADS ? vertexCount / 4 * 6 : vertexCount;
        // Zero-filled here, since the setters drop their values; the client copies in the vertex
        // data that was written.
        ByteBuffer bytes = ByteBuffer.allocateDirect(vertexCount * format.getVertexSize());
        return new MeshData(new MeshData.DrawState(format, vertexCount, indexCount), bytes);
    }

    @Override
    public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        // No check here for missing elements of the previous vertex, which the client throws on.
        vertexCount++;
        return this;
    }

    @Override
    public VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
        vertexCount++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setOverlay(int overlay) {
        return this;
    }

    @Override
    public VertexConsumer setLight(int lightCoords) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }
}
