// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block; {@code solid} blocks fill their space (render solid, block motion). */
public class Block {
    private final boolean solid;
    private BlockState defaultState = new BlockState(this);

    public Block(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    protected void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    /** A face shows unless the neighbour is a solid block. */
    public static boolean shouldRenderFace(BlockState state, BlockState neighbor, Direction direction) {
        // Only neighbour solidity here; Minecraft also checks skipRendering and both faces'
        // occlusion shapes.
        return !neighbor.isSolidRender();
    }
}
