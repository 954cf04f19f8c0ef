package com.dordevia.abdiksmod.meshlib;

import net.minecraft.resources.Identifier;

/**
 * One piece of a {@link MeshModel}: a local mesh plus the texture it samples and where it attaches to its parent.
 *
 * <p>The parent link is stored by <em>name</em> (not a resolved reference).
 */
public final class ModelPart {

    private final String name;
    private final MeshData mesh;
    private final Identifier texture;
    private final float pivotX;
    private final float pivotY;
    private final float pivotZ;
    /** Null for a root part. Otherwise the {@link #name()} of the parent part. */
    private final String parentName;

    /**
     * No validation happens here. texture is null for transform-only bones, and parentName is null
     * for root parts.
     */
    public ModelPart(
            String name,
            MeshData mesh,
            Identifier texture,
            float pivotX,
            float pivotY,
            float pivotZ,
            String parentName) {
        this.name = name;
        this.mesh = mesh;
        this.texture = texture;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.parentName = parentName;
    }

    public String name() {
        return name;
    }

    public MeshData mesh() {
        return mesh;
    }

    public Identifier texture() {
        return texture;
    }

    public float pivotX() {
        return pivotX;
    }

    public float pivotY() {
        return pivotY;
    }

    public float pivotZ() {
        return pivotZ;
    }

    public String parentName() {
        return parentName;
    }

    /**
     * This only tests for a non-null name. Whether a part with that name exists is not checked
     * here.
     */
    public boolean hasParent() {
        return parentName != null;
    }

    /**
     * Whether this part actually draws anything. A {@code false} part is a transform-only bone or a part whose mesh
     * has no triangles.
     */
    public boolean hasMesh() {
        // This is based on triangle count, not on texture. A part with a texture but an .obj
        // holding no triangles also reports false.
        return mesh.triangleCount() > 0;
    }
}
