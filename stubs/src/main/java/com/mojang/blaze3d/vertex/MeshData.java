// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** A finished vertex batch: its draw state and (zero-filled) vertex bytes. */
public class MeshData implements AutoCloseable {
    private final DrawState drawState;
    private final ByteBuffer vertexBuffer;

    public MeshData(DrawState drawState, ByteBuffer vertexBuffer) {
        this.drawState = drawState;
        this.vertexBuffer = vertexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    /**
     * Frees nothing here; the client's close releases the mesh's buffer memory.
     */
    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount) {
    }
}
