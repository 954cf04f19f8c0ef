// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {

    public MappedView map(boolean read, boolean write) {
        // Each call gives fresh zeroed memory, so writes are lost; the client maps the buffer's
        // own memory.
        return new MappedView(ByteBuffer.allocateDirect((int) length));
    }

    public record MappedView(ByteBuffer data) implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
