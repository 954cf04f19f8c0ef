// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult {
    private final BlockPos blockPos;

    /**
     * Only the position; the game's hit result also holds the hit point, the face and the inside
     * flag.
     */
    public BlockHitResult(BlockPos blockPos) {
        this.blockPos = blockPos;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
