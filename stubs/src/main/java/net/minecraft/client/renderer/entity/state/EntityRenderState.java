// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public int id;
    public int lightCoords;
    public Vec3 nameTagAttachment;
    /** ARGB of the entity outline; 0 draws none. */
    public int outlineColor;
}
