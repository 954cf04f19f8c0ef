package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.BlockEntityOverrideManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies block-entity overrides on block changes in a chunk. After
 * {@link LevelChunk#setBlockState(BlockPos, BlockState, int)} returns, an override block
 * entity is added where the new state needs one and none exists, and one we injected
 * earlier is removed when the new state no longer needs it.
 */
@Mixin(LevelChunk.class)
public abstract class BlockUpdateBlockEntityOverrideMixin {

    /**
     * LevelChunk's own methods, used to inspect and change the block entity at the changed
     * position.
     */
    @Shadow public abstract BlockEntity getBlockEntity(BlockPos pos);
    @Shadow public abstract void addAndRegisterBlockEntity(BlockEntity be);
    @Shadow public abstract void removeBlockEntity(BlockPos pos);

    /**
     * Runs at RETURN for every call, whatever setBlockState returned, with the new state already
     * in place.
     */
    @Inject(method = "setBlockState",
            at = @At("RETURN"))
    private void abdiksmod$onBlockChanged(BlockPos pos, BlockState state, int flags,
                                          CallbackInfoReturnable<BlockState> cir) {
        // Add our override block entity if the new state needs one, or remove ours if the
        // block no longer needs it.
        boolean needsOne = BlockEntityOverrideManager.needsInjectedBlockEntity(state);
        BlockEntity existing = this.getBlockEntity(pos);
        // An existing block entity, vanilla's or ours, is never replaced.
        if (needsOne && existing == null) {
            BlockEntity fake = BlockEntityOverrideManager.createIfOverridden(pos, state);
            // createIfOverridden may return null, in which case nothing is added.
            if (fake != null) this.addAndRegisterBlockEntity(fake);
        } else if (!needsOne && existing != null && BlockEntityOverrideManager.wasInjectedByUs(pos)) {
            // Reached only for block entities the manager recorded as ours; a vanilla block entity
            // at that position is left alone.
            this.removeBlockEntity(pos);
            // Clears the record so the position is not treated as ours after removal.
            BlockEntityOverrideManager.markRemoved(pos);
        }
    }
}
