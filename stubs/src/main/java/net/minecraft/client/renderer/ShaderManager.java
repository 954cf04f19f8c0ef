// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer;

import com.dordevia.abdiksmod.mixin.ShaderManagerProjectionAccessor;

/**
 * Only returns its own fixed projection objects; unlike Minecraft's, it compiles no shaders.
 */
public class ShaderManager implements ShaderManagerProjectionAccessor {
    private final Projection postChainProjection = new Projection();
    private final ProjectionMatrixBuffer postChainProjectionMatrixBuffer = new ProjectionMatrixBuffer();

    @Override
    public Projection abdiksmod$getPostChainProjection() {
        return postChainProjection;
    }

    @Override
    public ProjectionMatrixBuffer abdiksmod$getPostChainProjectionMatrixBuffer() {
        return postChainProjectionMatrixBuffer;
    }

    public static class CompilationException extends Exception {
        public CompilationException(String message) {
            super(message);
        }
    }
}
