// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** One chunk column: 24 sections from y = -64, and its block entities. */
public class LevelChunk {
    private static final int MIN_SECTION_Y = -4;

    private final ChunkPos pos;
    private final LevelChunkSection[] sections = new LevelChunkSection[24];
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getSectionYFromSectionIndex(int index) {
        return index + MIN_SECTION_Y;
    }

    public BlockState getBlockState(BlockPos pos) {
        // A y outside -64..319 throws here; Minecraft's chunk returns air.
        return section(pos).getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Returns the previous state, or null when it did not change. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored and no block entity is added or removed; Minecraft's chunk does both
        // on a block change.
        BlockState old = section(pos).setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        return old == state ? null : old;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    private LevelChunkSection section(BlockPos pos) {
        return sections[(pos.getY() >> 4) - MIN_SECTION_Y];
    }
}
