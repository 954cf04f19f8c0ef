// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

public class TextureTarget extends RenderTarget {
    /**
     * All arguments are ignored here; the client allocates textures of this size and format.
     */
    public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat format) {
    }
}
