/*
 * Reports each client-side block state change in a LevelChunk to SimonSaysFeature after vanilla
 * has applied it.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.simonsays.SimonSaysFeature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class SimonSaysBlockUpdateMixin {

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void abdiksmod$simonSaysBlockUpdate(
            BlockPos pos, BlockState state, int flags,
            CallbackInfoReturnable<BlockState> cir) {
        // Passes the position, the value setBlockState returned (which may be null), and the new
        // state, in that order.
        SimonSaysFeature.onBlockUpdate(pos, cir.getReturnValue(), state);
    }
}
