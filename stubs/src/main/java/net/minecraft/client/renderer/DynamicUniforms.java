// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public class DynamicUniforms {
    /**
     * Stores nothing; the client writes these values into a uniform buffer.
     */
    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset,
                                         Matrix4fc textureMatrix) {
        return new GpuBuffer(0, 0).slice();
    }
}
