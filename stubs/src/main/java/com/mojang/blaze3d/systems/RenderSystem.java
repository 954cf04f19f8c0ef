// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;

import net.minecraft.client.renderer.DynamicUniforms;

public class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return new AutoStorageIndexBuffer();
    }

    public static void bindDefaultUniforms(RenderPass renderPass) {
    }

    public static final class AutoStorageIndexBuffer {
        public GpuBuffer getBuffer(int indexCount) {
            return new GpuBuffer(0, indexCount * 4L);
        }

        public IndexType type() {
            // Always INT here; the client starts with SHORT indices and widens to INT only when
            // the count needs it.
            return IndexType.INT;
        }
    }
}
