/*
 * Lets the light engine see substituted block states. After getState returns, the result goes
 * through BlockLightOverride.resolve, and a different result replaces it for lighting.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.BlockLightOverride;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LightEngine.class)
public abstract class LightOverrideMixin {

    @Inject(method = "getState", at = @At("RETURN"), cancellable = true)
    private void abdiksmod$lightSeesOverride(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
        BlockState original = cir.getReturnValue();
        // A null state is returned as it is, and resolve is never given null.
        if (original == null) return;
        BlockState resolved = BlockLightOverride.resolve(original);
        // This is an identity check, so only a different object returned by resolve replaces the
        // value.
        if (resolved != original) cir.setReturnValue(resolved);
    }
}
