/*
 * After the vanilla model lookup returns, swaps in another block's model when that block's tint
 * entry names an override block id that resolves; entries with a null or blank id, or an id that
 * resolves to null, leave the vanilla model in place.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.BlockTint;
import com.dordevia.abdiksmod.feature.BlockTintFeature;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Model override: when a block's tint entry names another block, the model lookup returns
 * that block's default-state model instead of the block's own.
 */
@Mixin(BlockStateModelSet.class)
public abstract class BlockModelOverrideMixin {

    /**
     * Per-thread flag that is true only while the nested lookup for the override block is running.
     */
    private static final ThreadLocal<Boolean> abdiksmod$resolving =
            ThreadLocal.withInitial(() -> false);

    @Inject(method = "get",
            at = @At("RETURN"), cancellable = true)
    private void abdiksmod$overrideModel(BlockState state, CallbackInfoReturnable<BlockStateModel> cir) {
        if (abdiksmod$resolving.get()) return; // re-entry guard: resolving the mapped block
        BlockTint tint = BlockTintFeature.get(state.getBlock());
        if (tint == null || tint.modelOverrideBlockId == null || tint.modelOverrideBlockId.isBlank()) return;
        Block overrideBlock = BlockTintFeature.resolveBlock(tint.modelOverrideBlockId);
        if (overrideBlock == null) return;
        // Example: block A names block B, so get(A) calls get(B default state); with the flag set,
        // B's own override entry is skipped and B's model is returned.
        abdiksmod$resolving.set(true);
        try {
            BlockStateModelSet self = (BlockStateModelSet) (Object) this;
            cir.setReturnValue(self.get(overrideBlock.defaultBlockState()));
        } finally {
            // Clearing the flag in finally keeps a failed nested lookup from switching overrides
            // off on this thread.
            abdiksmod$resolving.set(false);
        }
    }
}
