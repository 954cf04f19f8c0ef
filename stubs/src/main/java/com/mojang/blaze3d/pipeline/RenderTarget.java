// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderTarget {
    private final GpuTexture colorTexture = new GpuTexture();
    private final GpuTexture depthTexture = new GpuTexture();
    private final GpuTextureView colorTextureView = new GpuTextureView();
    private final GpuTextureView depthTextureView = new GpuTextureView();

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }

    /**
     * Empty here; the client's RenderTarget recreates its textures at the new size.
     */
    public void resize(int width, int height) {
    }

    public void blitAndBlendToTexture(GpuTextureView color, GpuTextureView depth) {
    }

    public void destroyBuffers() {
    }
}
