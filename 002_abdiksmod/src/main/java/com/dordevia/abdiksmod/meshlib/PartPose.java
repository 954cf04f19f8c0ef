/*
 * Holds one part's pose in public fields that are changed in place. rotate and offset add to the
 * current values and scale multiplies them, and each returns this so calls chain. reset restores
 * exactly the values isIdentity checks for.
 */
package com.dordevia.abdiksmod.meshlib;

/**
 * Mutable per-part pose: rotation and offset accumulate additively, scale multiplicatively.
 */
public final class PartPose {

    public float rotationX;
    public float rotationY;
    public float rotationZ;
    public float offsetX;
    public float offsetY;
    public float offsetZ;
    /**
     * Scale starts at 1, not 0, so a fresh pose is the identity and multiplying into it keeps the
     * first factor.
     */
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public float scaleZ = 1.0f;

    public void reset() {
        rotationX = 0f;
        rotationY = 0f;
        rotationZ = 0f;
        offsetX = 0f;
        offsetY = 0f;
        offsetZ = 0f;
        scaleX = 1f;
        scaleY = 1f;
        scaleZ = 1f;
    }

    public boolean isIdentity() {
        return rotationX == 0f
                && rotationY == 0f
                && rotationZ == 0f
                && offsetX == 0f
                && offsetY == 0f
                && offsetZ == 0f
                && scaleX == 1f
                && scaleY == 1f
                && scaleZ == 1f;
    }

    public PartPose rotate(float x, float y, float z) {
        rotationX += x;
        rotationY += y;
        rotationZ += z;
        return this;
    }

    public PartPose offset(float x, float y, float z) {
        offsetX += x;
        offsetY += y;
        offsetZ += z;
        return this;
    }

    public PartPose scale(float x, float y, float z) {
        // Factors compound: scale(2, 2, 2) then scale(0.5, 0.5, 0.5) leaves every axis back at 1.
        scaleX *= x;
        scaleY *= y;
        scaleZ *= z;
        return this;
    }
}
