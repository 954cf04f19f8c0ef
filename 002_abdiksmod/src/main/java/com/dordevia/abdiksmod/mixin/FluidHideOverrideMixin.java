/*
 * Skips building a fluid's geometry entirely when the block tint feature says that fluid state
 * should be hidden.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.BlockTintFeature;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FluidRenderer.class)
public abstract class FluidHideOverrideMixin {
    @Inject(
            method = "tesselate",
            at = @At("HEAD"),
            cancellable = true
    )
    private void abdiksmod$hideOverriddenFluid(BlockAndTintGetter level, BlockPos pos,
                                               FluidRenderer.Output output, BlockState blockState,
                                               FluidState fluidState, CallbackInfo ci) {
        // Any throwable from the lookup is swallowed, so a failure there leaves the fluid drawn as
        // usual instead of escaping from tesselate.
        try {
            if (BlockTintFeature.hidesFluid(fluidState)) {
                // Cancelling at the head means no fluid geometry is written to the output for this
                // position.
                ci.cancel();
            }
        } catch (Throwable ignored) {
        }
    }
}
