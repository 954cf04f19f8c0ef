// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** A post-processing chain description: internal targets and the passes between them. */
public record PostChainConfig(Map<Identifier, InternalTarget> internalTargets, List<Pass> passes) {

    public interface Input {
    }

    public record TargetInput(String samplerName, Identifier targetId, boolean useDepthBuffer, boolean bilinear)
            implements Input {
    }

    public record Pass(Identifier vertexShaderId, Identifier fragmentShaderId, List<Input> inputs,
                       Identifier outputTarget, Map<String, List<UniformValue>> uniforms) {
    }

    public record InternalTarget(Optional<Integer> width, Optional<Integer> height, boolean persistent,
                                 int clearColor) {
    }
}
