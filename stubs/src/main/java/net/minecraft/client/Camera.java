// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);

    public Vec3 position() {
        return position;
    }

    /**
     * Always a fresh identity quaternion, so this stub's camera never turns; the game returns the
     * camera's current view rotation.
     */
    public Quaternionf rotation() {
        return new Quaternionf();
    }

    public Matrix4f getViewRotationMatrix(Matrix4f dest) {
        return dest.identity();
    }
}
