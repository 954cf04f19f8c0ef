package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Applies user-configured tints to blocks, and optionally water and lava.
 * Keeps a fast lookup of enabled overrides keyed by block instance.
 */
public class BlockTintFeature {

    /**
     * Null marks the lookup as stale; the next get() rebuilds it. Volatile so a map assigned by
     * one thread is seen by readers on others.
     */
    private static volatile Map<Block, BlockTint> cache = null;

    /**
     * The cache is cleared before the level is re-extracted and chunks are relit, so any lookups
     * those steps make rebuild from the current config.
     */
    public static void invalidateCache() {
        cache = null;
        BlockLightOverride.invalidate();

        Minecraft mc = Minecraft.getInstance();
        if (mc.levelExtractor != null) {
            mc.levelExtractor.allChanged();
        }

        BlockEntityOverrideManager.refreshAll();
        BlockLightOverride.relightLoadedChunks();
    }

    public static BlockTint get(Block block) {
        // The field is read once, so an invalidateCache on another thread cannot null it between
        // the check and the lookup.
        Map<Block, BlockTint> map = cache;
        if (map == null) map = rebuildCache();
        // Null means the block has no enabled tint.
        return map.get(block);
    }

    /**
     * Still and flowing variants share the tint configured for the source block.
     */
    public static BlockTint getForFluid(FluidState state) {
        if (state.getType() == Fluids.WATER || state.getType() == Fluids.FLOWING_WATER)
            return get(Blocks.WATER);

        if (state.getType() == Fluids.LAVA || state.getType() == Fluids.FLOWING_LAVA)
            return get(Blocks.LAVA);

        return null;
    }

    /**
     * True when the fluid's entry swaps it for a block that is no fluid (air, glass...), so the
     * fluid itself is not drawn. A swap to the other fluid is a model override, not a hide.
     */
    public static boolean hidesFluid(FluidState state) {
        BlockTint tint = getForFluid(state);
        if (tint == null || tint.modelOverrideBlockId == null || tint.modelOverrideBlockId.isBlank()) return false;
        return resolveBlock(tint.modelOverrideBlockId) != null && resolveFluidState(tint.modelOverrideBlockId) == null;
    }

    public static Block resolveBlock(String id) {
        if (id == null || id.isBlank()) return null;

        Identifier identifier = Identifier.tryParse(id.trim());
        if (identifier == null) return null;

        return BuiltInRegistries.BLOCK.getOptional(identifier).orElse(null);
    }

    public static FluidState resolveFluidState(String id) {
        Block block = resolveBlock(id);

        if (block == Blocks.WATER) return Fluids.WATER.defaultFluidState();
        if (block == Blocks.LAVA) return Fluids.LAVA.defaultFluidState();

        return null;
    }

    /**
     * Disabled entries and ids that do not resolve are skipped. If two enabled entries name the
     * same block, the later one wins. The map is filled before it is assigned, so readers never
     * see it half-built.
     */
    private static Map<Block, BlockTint> rebuildCache() {
        Map<Block, BlockTint> map = new HashMap<>();

        for (BlockTint tint : AbdiksConfig.get().modifiedBlocks) {
            if (!tint.enabled) continue;

            Block block = resolveBlock(tint.blockId);
            if (block == null) continue;

            map.put(block, tint);
        }

        cache = map;
        return map;
    }
}
