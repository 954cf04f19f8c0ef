package com.dordevia.abdiksmod.meshlib;

/**
 * One part's geometry: a flat {@code float[]} buffer of triangles.
 *
 * <p>Layout, per the {@code .mdl} format: 8 floats per vertex, 3 vertices per triangle, in this
 * order — {@code px py pz   nx ny nz   u v}. That means {@code data.length} is always a multiple
 * of 24.
 */
public final class MeshData {

    /** Floats per vertex: position(3) + normal(3) + uv(2). */
    public static final int FLOATS_PER_VERTEX = 8;

    /** Vertices per triangle. Always 3 — this format is triangles-only, no quads on disk. */
    public static final int VERTICES_PER_TRIANGLE = 3;

    /**
     * 8 × 3 = 24 floats per triangle.
     */
    public static final int FLOATS_PER_TRIANGLE = FLOATS_PER_VERTEX * VERTICES_PER_TRIANGLE;

    /** An empty mesh, e.g. a transform-only part that only exists to hold children together. */
    public static final MeshData EMPTY = new MeshData(new float[0], 0);

    /**
     * Stored as given, not copied.
     */
    private final float[] data;
    private final int triangleCount;

    public MeshData(float[] data, int triangleCount) {
        // Two triangles need exactly 48 floats. A negative count always fails here, since an array
        // length can't be negative.
        if (data.length != triangleCount * FLOATS_PER_TRIANGLE) {
            throw new IllegalArgumentException("Mesh data length " + data.length + " does not match "
                    + triangleCount + " triangles (expected " + (triangleCount * FLOATS_PER_TRIANGLE) + " floats)");
        }
        this.data = data;
        this.triangleCount = triangleCount;
    }

    /** The raw backing buffer. Read-only by convention — don't mutate it. */
    public float[] data() {
        return data;
    }

    public int triangleCount() {
        return triangleCount;
    }

    public int vertexCount() {
        // Counts every triangle vertex separately, with no sharing: 2 triangles give 6 vertices.
        return triangleCount * VERTICES_PER_TRIANGLE;
    }
}
