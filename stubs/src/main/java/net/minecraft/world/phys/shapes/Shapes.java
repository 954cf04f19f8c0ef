// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.phys.shapes;

public class Shapes {
    /**
     * Blank shared objects with no geometry, unlike the game's full-cube and empty shapes.
     */
    private static final VoxelShape BLOCK = new VoxelShape();
    private static final VoxelShape EMPTY = new VoxelShape();

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }
}
