// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer;

import org.joml.Vector4f;

/** One value of a shader uniform block. */
public interface UniformValue {
    record Vec4Uniform(Vector4f value) implements UniformValue {
    }

    record FloatUniform(float value) implements UniformValue {
    }

    record IntUniform(int value) implements UniformValue {
    }
}
