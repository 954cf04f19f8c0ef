/*
 * Gives block-entity renderers something to draw where a Block Editor override points at a block
 * that has a block entity. enqueueChunkScan queues chunks of one level, processQueuedScans drains
 * up to four of them each end tick through scan, and scan asks createIfOverridden for a block
 * entity at every matching position that has none yet. The injected set records the positions this
 * class filled, so wasInjectedByUs and markRemoved let other code tell them apart and refreshAll
 * can remove exactly those. Queued scans belong to a single level and are discarded when the level
 * changes.
 */
package com.dordevia.abdiksmod.feature;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * When the Block Editor makes a block look like one drawn by a block-entity renderer (chest, sign,
 * skull, banner, bed...), adds a client-only block entity at that position so the renderer draws
 * it. Existing block entities, vanilla's or ours, are never replaced. Chunks are scanned a few per
 * tick; a config change removes ours and rescans the loaded chunks.
 */
public final class BlockEntityOverrideManager {

    private BlockEntityOverrideManager() {}

    /** Chunk scans done per end tick. */
    private static final int SCANS_PER_TICK = 4;

    /**
     * Positions of the block entities this class created, compared by value; insertion order is
     * kept.
     */
    private static final Set<BlockPos> injected = new LinkedHashSet<>();
    /**
     * Queued chunk positions without duplicates, drained in the order they were queued.
     */
    private static final Set<ChunkPos> pendingScans = new LinkedHashSet<>();
    /** The level the pending scans belong to; scans for another level are dropped. */
    private static ClientLevel pendingLevel;

    /** True when the state's override target is a block that has a block entity. */
    public static boolean needsInjectedBlockEntity(BlockState state) {
        // A missing or blank override gives a null target, which fails instanceof, so the answer
        // is false.
        return overrideTarget(state) instanceof EntityBlock;
    }

    /** A new block entity of the override target at {@code pos}, recorded as ours; null when there is none. */
    public static BlockEntity createIfOverridden(BlockPos pos, BlockState state) {
        Block target = overrideTarget(state);
        if (!(target instanceof EntityBlock entityBlock)) return null;
        // Made immutable because the caller may pass a mutable BlockPos, which could change after
        // being stored in the set.
        BlockPos at = pos.immutable();
        // Built for the target's default state, not the host state, so the renderer draws the
        // target block's default look.
        BlockEntity blockEntity = entityBlock.newBlockEntity(at, target.defaultBlockState());
        // Recorded only when a block entity was actually made, since newBlockEntity may return
        // null.
        if (blockEntity != null) injected.add(at);
        return blockEntity;
    }

    public static boolean wasInjectedByUs(BlockPos pos) {
        return injected.contains(pos);
    }

    public static void markRemoved(BlockPos pos) {
        injected.remove(pos);
    }

    public static void enqueueChunkScan(ClientLevel level, int chunkX, int chunkZ) {
        // A different level drops the scans queued for the old one, because their chunk positions
        // mean nothing in the new level.
        if (level != pendingLevel) {
            pendingScans.clear();
            pendingLevel = level;
        }
        pendingScans.add(new ChunkPos(chunkX, chunkZ));
    }

    /** Every end tick: scans a few queued chunks of the current level. */
    public static void processQueuedScans() {
        if (pendingScans.isEmpty()) return;
        ClientLevel level = Minecraft.getInstance().level;
        // Also clears the queue when the player has left the world or moved to another level, so
        // stale scans never run.
        if (level == null || level != pendingLevel) {
            pendingScans.clear();
            return;
        }
        Iterator<ChunkPos> it = pendingScans.iterator();
        for (int done = 0; done < SCANS_PER_TICK && it.hasNext(); done++) {
            ChunkPos pos = it.next();
            // Removed before scanning, so a chunk that is no longer loaded is dropped rather than
            // retried; ten queued chunks finish over three ticks as 4, 4 and 2.
            it.remove();
            LevelChunk chunk = level.getChunkSource().getChunk(pos.x, pos.z, false);
            if (chunk != null) scan(chunk);
        }
    }

    /** After a Block Editor change: removes every block entity we added and rescans the loaded chunks. */
    public static void refreshAll() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            injected.clear();
            pendingScans.clear();
            return;
        }
        // Iterates over a copy of injected, so the set can change during the loop without breaking
        // the iteration.
        for (BlockPos pos : new ArrayList<>(injected)) {
            // Shifting block coordinates right by 4 gives the chunk coordinate; the arithmetic
            // shift floors negatives, so x = -1 lands in chunk -1.
            LevelChunk chunk = level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, false);
            if (chunk != null) chunk.removeBlockEntity(pos);
        }
        // Cleared after the loop so that positions in unloaded chunks, which could not be removed,
        // are forgotten too.
        injected.clear();
        // Each loaded chunk is rescanned on later ticks, which recreates block entities only where
        // an override still applies.
        for (LevelChunk chunk : loadedChunks(level)) enqueueChunkScan(level, chunk.getPos().x, chunk.getPos().z);
    }

    private static void scan(LevelChunk chunk) {
        forEachMatching(chunk, BlockEntityOverrideManager::needsInjectedBlockEntity, pos -> {
            // Any existing block entity, vanilla's or one added earlier, is left in place, so a
            // rescan never adds a second one.
            if (chunk.getBlockEntity(pos) != null) return;
            BlockEntity blockEntity = createIfOverridden(pos, chunk.getBlockState(pos));
            if (blockEntity != null) chunk.addAndRegisterBlockEntity(blockEntity);
        });
    }

    private static Block overrideTarget(BlockState state) {
        BlockTint tint = BlockTintFeature.get(state.getBlock());
        // A null or blank override id means there is no target.
        if (tint == null || tint.modelOverrideBlockId == null || tint.modelOverrideBlockId.isBlank()) return null;
        return BlockTintFeature.resolveBlock(tint.modelOverrideBlockId);
    }

    /** The loaded chunks within render distance of the player. */
    static List<LevelChunk> loadedChunks(ClientLevel level) {
        List<LevelChunk> chunks = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return chunks;
        int radius = mc.options.getEffectiveRenderDistance();
        // Player's chunk: floor, then shift by 4; x = -0.5 floors to -1 and falls in chunk -1.
        int cx = (int) Math.floor(mc.player.getX()) >> 4;
        int cz = (int) Math.floor(mc.player.getZ()) >> 4;
        // Checks a square of (2·radius+1)² positions, 625 for radius 12; getChunk is asked not to
        // load, so unloaded chunks come back null and are skipped.
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                LevelChunk chunk = level.getChunkSource().getChunk(x, z, false);
                if (chunk != null) chunks.add(chunk);
            }
        }
        return chunks;
    }

    /** Calls {@code action} with each position in the chunk whose state matches; sections that cannot hold one are skipped. */
    static void forEachMatching(LevelChunk chunk, Predicate<BlockState> match, Consumer<BlockPos> action) {
        LevelChunkSection[] sections = chunk.getSections();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            // maybeHas lets a section whose palette holds no matching state be skipped without
            // testing its 4096 blocks.
            if (section == null || section.hasOnlyAir() || !section.maybeHas(match)) continue;
            // Converts the section index to section Y and multiplies by 16 through the shift to
            // get the lowest block Y; section Y -4 gives block Y -64.
            int baseY = chunk.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        if (match.test(section.getBlockState(x, y, z))) action.accept(new BlockPos(baseX + x, baseY + y, baseZ + z));
                    }
                }
            }
        }
    }
}
