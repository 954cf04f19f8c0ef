// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16x16x16 block states; unset ones are air. */
public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states[(y << 8) | (z << 4) | x];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        states[(y << 8) | (z << 4) | x] = state;
        return old;
    }

    public boolean hasOnlyAir() {
        for (BlockState state : states) {
            if (state != null && !state.is(Blocks.AIR)) return false;
        }
        return true;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        for (int i = 0; i < states.length; i++) {
            // Checks each block, so it is exact; Minecraft's palette check can report states no
            // longer present.
            if (predicate.test(getBlockState(i & 15, i >> 8, (i >> 4) & 15))) return true;
        }
        return false;
    }
}
