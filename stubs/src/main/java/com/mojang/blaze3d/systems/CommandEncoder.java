// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4f;

/** Draws nothing: records each indexed draw (pass label, index count, depth target bound or not). */
public class CommandEncoder {
    public record Draw(String label, int indexCount, boolean depthTested) {
    }

    private static final List<Draw> drawn = new ArrayList<>();

    /** Launcher side: the draws since the last call, oldest first. */
    public static synchronized List<Draw> takeDrawn() {
        List<Draw> out = new ArrayList<>(drawn);
        drawn.clear();
        return out;
    }

    private static synchronized void record(Draw draw) {
        drawn.add(draw);
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture,
                                       Optional<Vector4f> clearColor, GpuTextureView depthTexture,
                                       OptionalDouble clearDepth) {
        // clearColor and clearDepth are ignored here, while the client clears the given targets
        // when the pass opens.
        return new RenderPass() {
            @Override
            public void setPipeline(RenderPipeline pipeline) {
            }

            @Override
            public void setUniform(String name, GpuBufferSlice value) {
            }

            @Override
            public void setVertexBuffer(int slot, GpuBufferSlice vertices) {
            }

            @Override
            public void setIndexBuffer(GpuBuffer indices, IndexType indexType) {
            }

            @Override
            public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex,
                                    int firstInstance) {
                // Only records the draw here (label, index count, whether a depth view was given);
                // the client's pass issues the indexed draw to the GPU.
                record(new Draw(label.get(), indexCount, depthTexture != null));
            }

            @Override
            public void close() {
            }
        };
    }

    public void clearColorAndDepthTextures(GpuTexture colorTexture, Vector4f clearColor, GpuTexture depthTexture,
                                           double clearDepth) {
    }
}
