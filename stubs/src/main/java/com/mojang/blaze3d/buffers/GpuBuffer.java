// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_VERTEX = 32;

    private final int usage;
    private final long size;

    public GpuBuffer(int usage, long size) {
        this.usage = usage;
        this.size = size;
    }

    public long size() {
        return size;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(this, offset, length);
    }

    /**
     * Frees nothing here, unlike the client's GpuBuffer, whose close releases the buffer's GPU
     * memory.
     */
    @Override
    public void close() {
    }
}
