package com.dordevia.abdiksmod.meshlib;

/**
 * The handedness a model file was authored in, and a one-call conversion to Minecraft's frame.
 *
 * <p>Minecraft has no way of knowing which tool an export came from, so a model manifest names
 * one of these and the loaders apply it with {@link #convert(float[], int)} at load time, so the
 * render loop never pays for it.
 *
 * <p>Every conversion is a proper rotation (det = +1): content never needs re-winding and
 * back-face culling stays correct. Every conversion leaves +X meaning +X.
 *
 * <p>A wrong convention doesn't throw — it loads a model standing on its side.
 */
public enum AxisConvention {
    /** Already Minecraft's frame. Identity. */
    MINECRAFT_Y_UP {
        @Override public void convert(float[] xyz, int offset) {
            // No-op, kept as a distinct branch so it reads the same as the others at the call site.
        }
    },

    /**
     * Z-up content. Rotates -90° about X: (x, y, z) -> (x, z, -y).
     */
    BLENDER_Z_UP {
        // Worked example: Z-up (0, 0, 1) becomes (0, 1, 0) and +Y (0, 1, 0) becomes (0, 0, -1).
        @Override public void convert(float[] xyz, int offset) {
            float x = xyz[offset];
            float y = xyz[offset + 1];
            float z = xyz[offset + 2];
            // All three components are read before any write because the writes overwrite the
            // inputs in place.
            xyz[offset] = x;
            xyz[offset + 1] = z;
            xyz[offset + 2] = -y;
        }
    },

    /**
     * Z-up content flipped 180 degrees about X relative to {@link #BLENDER_Z_UP}.
     * Rotates 90° about X: (x, y, z) -> (x, -z, y).
     */
    BLENDER_Z_UP_FLIPPED {
        // Worked example: Z-up (0, 0, 1) becomes (0, -1, 0), the opposite of BLENDER_Z_UP.
        @Override public void convert(float[] xyz, int offset) {
            float x = xyz[offset];
            float y = xyz[offset + 1];
            float z = xyz[offset + 2];
            xyz[offset] = x;
            xyz[offset + 1] = -z;
            xyz[offset + 2] = y;
        }
    };

    /** Converts one point or direction <em>in place</em>, starting at {@code xyz[offset]}. */
    public abstract void convert(float[] xyz, int offset);

    /** Convenience for a single loose point; prefer the in-place overload inside loops. */
    public float[] convert(float x, float y, float z) {
        // Works on a fresh array, so the caller's values are never touched.
        float[] out = {x, y, z};
        convert(out, 0);
        return out;
    }

    /**
     * Resolves a convention from its manifest string.
     *
     * @throws IllegalArgumentException for an unknown value, listing the valid ones. Deliberately
     *         not defaulted: a wrong convention produces a quietly-broken mesh, not a crash, so
     *         this has to be loud.
     */
    public static AxisConvention byName(String name) {
        // Matching is case-insensitive on the constant name. A null name matches nothing and ends
        // in the exception below.
        for (AxisConvention convention : values()) {
            if (convention.name().equalsIgnoreCase(name)) return convention;
        }
        // The list is built from values(), so a newly added constant shows up in the message
        // without further edits.
        StringBuilder valid = new StringBuilder();
        for (AxisConvention convention : values()) {
            if (valid.length() > 0) valid.append(", ");
            valid.append(convention.name());
        }
        throw new IllegalArgumentException(
                "Unknown axis convention '" + name + "'. Valid: " + valid);
    }
}
