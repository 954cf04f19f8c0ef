// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.util.function.Supplier;

public class MappableRingBuffer implements AutoCloseable {
    private final GpuBuffer buffer;

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        this.buffer = new GpuBuffer(usage, size);
    }

    public int size() {
        return (int) buffer.size();
    }

    public GpuBuffer currentBuffer() {
        return buffer;
    }

    /**
     * Keeps the single buffer; the client moves on to the next of several.
     */
    public void rotate() {
    }

    @Override
    public void close() {
    }
}
