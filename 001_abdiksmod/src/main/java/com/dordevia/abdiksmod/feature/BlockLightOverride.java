/*
 * Answers, per host block, which state the light engine should see, memoised in a concurrent cache
 * filled by lookup. invalidate empties the cache after an edit but first records which blocks had
 * an override. relightLoadedChunks then has the light engine recheck every position whose block is
 * overridden now or was before, and clears that record. onChunkLoaded runs the same recheck for
 * one chunk; call invalidate before relightLoadedChunks, or formerly overridden blocks are not
 * rechecked.
 */
package com.dordevia.abdiksmod.feature;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Makes lighting follow the Block Editor's model override: the light engine sees the override
 * block's default state (its emission and opacity) instead of the host state.
 */
public final class BlockLightOverride {

    private BlockLightOverride() {}

    /**
     * Per host block: the state the light engine should see, or empty for no override. getState is
     * a hot path and may run off the main thread, hence the concurrent cache.
     */
    private static final Map<Block, Optional<BlockState>> cache = new ConcurrentHashMap<>();

    /** Blocks overridden before the last invalidate, so a relight also restores their own light. */
    private static final Set<Block> previouslyOverridden = ConcurrentHashMap.newKeySet();

    /** The override block's default state, or {@code original} itself (same instance) when none applies. */
    public static BlockState resolve(BlockState original) {
        Optional<BlockState> target = cache.computeIfAbsent(original.getBlock(), BlockLightOverride::lookup);
        // Returning the very same instance when nothing applies lets callers detect an override by
        // reference comparison, as relight does.
        return target.isPresent() ? target.get() : original;
    }

    private static Optional<BlockState> lookup(Block host) {
        BlockTint tint = BlockTintFeature.get(host);
        if (tint == null || tint.modelOverrideBlockId == null || tint.modelOverrideBlockId.isBlank()) return Optional.empty();
        Block target = BlockTintFeature.resolveBlock(tint.modelOverrideBlockId);
        // An override naming the host block itself counts as none, so the host keeps its real
        // state instead of being swapped for its default state.
        if (target == null || target == host) return Optional.empty();
        return Optional.of(target.defaultBlockState());
    }

    /** Drops the cache after a Block Editor change. */
    public static void invalidate() {
        cache.forEach((block, target) -> {
            // Only blocks that had an override are recorded, so the later relight stays limited to
            // positions whose light can have changed.
            if (target.isPresent()) previouslyOverridden.add(block);
        });
        cache.clear();
    }

    /** Re-checks light at every overridden (or formerly overridden) position in the loaded chunks. */
    public static void relightLoadedChunks() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            for (LevelChunk chunk : BlockEntityOverrideManager.loadedChunks(level)) relight(level, chunk);
        }
        // Cleared whether or not a level exists, so the former overrides are only considered by
        // the first relight after an invalidate.
        previouslyOverridden.clear();
    }

    /** Re-checks light at the overridden positions of a chunk that has just loaded. */
    public static void onChunkLoaded(ChunkPos pos) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        LevelChunk chunk = level.getChunkSource().getChunk(pos.x, pos.z, false);
        if (chunk != null) relight(level, chunk);
    }

    private static void relight(ClientLevel level, LevelChunk chunk) {
        BlockEntityOverrideManager.forEachMatching(chunk,
                state -> resolve(state) != state || previouslyOverridden.contains(state.getBlock()),
                pos -> level.getChunkSource().getLightEngine().checkBlock(pos));
    }
}
