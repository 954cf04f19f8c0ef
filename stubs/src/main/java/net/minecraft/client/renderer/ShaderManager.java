// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer;

public class ShaderManager {
    private final Projection postChainProjection = new Projection();
    private final ProjectionMatrixBuffer postChainProjectionMatrixBuffer = new ProjectionMatrixBuffer();

    public static class CompilationException extends Exception {
        public CompilationException(String message) {
            super(message);
        }
    }
}
