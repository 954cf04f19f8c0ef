// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;

import java.util.Set;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/** A loaded post chain; the stand-in keeps its config and does no GPU work. */
public class PostChain implements AutoCloseable {
    private final Identifier id;
    private final PostChainConfig config;

    private PostChain(Identifier id, PostChainConfig config) {
        this.id = id;
        this.config = config;
    }

    /**
     * Never compiles shaders or throws here; the client builds the passes and may throw.
     */
    public static PostChain load(PostChainConfig config, TextureManager textureManager,
                                 Set<Identifier> externalTargets, Identifier id, Projection projection,
                                 ProjectionMatrixBuffer projectionMatrixBuffer)
            throws ShaderManager.CompilationException {
        return new PostChain(id, config);
    }

    /**
     * Draws nothing, unlike the client, which runs the passes.
     */
    public void process(RenderTarget mainTarget, CrossFrameResourcePool resourcePool) {
    }

    @Override
    public void close() {
    }
}
