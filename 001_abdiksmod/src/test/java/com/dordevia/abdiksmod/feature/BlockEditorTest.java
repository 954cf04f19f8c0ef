/*
 * Tests the Block Editor path from config to game state. edit() replaces cfg.modifiedBlocks with
 * BlockTint entries and invalidates BlockTintFeature's cache so lookups read the new list. It
 * covers brightness and model-override lookup, BlockLightOverride taking light from the override
 * block, and fluid hiding. With a level loaded, it also covers relighting and
 * BlockEntityOverrideManager adding and removing a chest block entity. mc.level is cleared before
 * and after each test, so an edit made while no level exists touches no world state.
 */
package com.dordevia.abdiksmod.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Block Editor: tint lookup, fluid hiding, and the light and block entity following an override. */
class BlockEditorTest {
    private final Minecraft mc = Minecraft.getInstance();
    private final AbdiksConfig cfg = AbdiksConfig.get();

    /**
     * Builds one entry; the override is a block id string, which the tests also set to blank or
     * unknown ids.
     */
    private static BlockTint tint(String blockId, float brightness, String override) {
        BlockTint tint = new BlockTint();
        tint.blockId = blockId;
        tint.brightness = brightness;
        tint.modelOverrideBlockId = override;
        return tint;
    }

    private void edit(BlockTint... tints) {
        cfg.modifiedBlocks = new ArrayList<>(List.of(tints));
        // Invalidating after every list swap keeps later lookups from reading the previous list.
        BlockTintFeature.invalidateCache();
    }

    @BeforeEach
    void noLevel() {
        // With no level, the edit() that empties the list has no world to update.
        mc.level = null;
        edit();
    }

    @AfterEach
    void clear() {
        mc.level = null;
        edit();
    }

    @Test
    void entryGivesBrightnessModelAndLightOfTheOverride() {
        // Dirt's override is a single space, which acts as no override, so its light state comes
        // back unchanged, just as for glass, which has no entry.
        edit(tint("minecraft:stone", 0.5f, "minecraft:glowstone"), tint("minecraft:dirt", 0.8f, " "));
        BlockTint stone = BlockTintFeature.get(Blocks.STONE);
        assertEquals(0.5f, stone.brightness);
        assertSame(Blocks.GLOWSTONE, BlockTintFeature.resolveBlock(stone.modelOverrideBlockId));
        // Stone keeps its own 0.5 brightness, while its model and its light both come from
        // glowstone's default state.
        assertSame(Blocks.GLOWSTONE.defaultBlockState(), BlockLightOverride.resolve(Blocks.STONE.defaultBlockState()));
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        BlockState glass = Blocks.GLASS.defaultBlockState();
        assertSame(dirt, BlockLightOverride.resolve(dirt));
        assertSame(glass, BlockLightOverride.resolve(glass));
    }

    @Test
    void fluidIsHiddenOnlyWhenSwappedForABlock() {
        // Water overridden to air is hidden in both its still and flowing states; lava overridden
        // to minecraft:water is not, and an empty fluid never is.
        edit(tint("minecraft:water", 1f, "minecraft:air"), tint("minecraft:lava", 1f, "minecraft:water"));
        assertTrue(BlockTintFeature.hidesFluid(Fluids.WATER.defaultFluidState()));
        assertTrue(BlockTintFeature.hidesFluid(Fluids.FLOWING_WATER.defaultFluidState()));
        assertFalse(BlockTintFeature.hidesFluid(Fluids.LAVA.defaultFluidState()));
        assertFalse(BlockTintFeature.hidesFluid(Fluids.EMPTY.defaultFluidState()));
        // An override id that resolves to no block does not hide the fluid.
        edit(tint("minecraft:water", 1f, "minecraft:nothing_here"));
        assertFalse(BlockTintFeature.hidesFluid(Fluids.WATER.defaultFluidState()));
    }

    @Test
    void overrideToAChestAddsABlockEntityAndRelightsUntilItIsRemoved() {
        mc.player = new LocalPlayer(mc.getConnection(), "Steve");
        mc.player.setPos(8, 64, 8);
        mc.level = new ClientLevel();
        // Chunk 0,0 holds both the player at 8,64,8 and the edited position, and is registered
        // with the level's chunk source.
        LevelChunk chunk = new LevelChunk(new ChunkPos(0, 0));
        mc.level.getChunkSource().chunks.put(chunk.getPos(), chunk);
        BlockPos pos = new BlockPos(1, 64, 2);
        chunk.setBlockState(pos, Blocks.STONE.defaultBlockState(), 3);

        edit(tint("minecraft:stone", 1f, "minecraft:chest"));
        // The edit alone queues a light check at the overridden position; takeChecked drains it so
        // the later assertion sees only new checks.
        assertEquals(List.of(pos), mc.level.getChunkSource().getLightEngine().takeChecked());
        // Block entity injection is deferred until the queued scans are processed.
        BlockEntityOverrideManager.processQueuedScans();
        assertNotNull(chunk.getBlockEntity(pos));
        assertTrue(BlockEntityOverrideManager.wasInjectedByUs(pos));

        // Removing the entry takes the injected chest away at once, without processing scans, and
        // queues the position for relighting again.
        edit();
        assertNull(chunk.getBlockEntity(pos));
        assertFalse(BlockEntityOverrideManager.wasInjectedByUs(pos));
        assertEquals(List.of(pos), mc.level.getChunkSource().getLightEngine().takeChecked());
    }
}
