// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis; rotationDegrees returns a real quaternion about it. */
@FunctionalInterface
public interface Axis {
    Axis XP = radians -> new Quaternionf().rotationX(radians);
    Axis YP = radians -> new Quaternionf().rotationY(radians);
    Axis ZP = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
