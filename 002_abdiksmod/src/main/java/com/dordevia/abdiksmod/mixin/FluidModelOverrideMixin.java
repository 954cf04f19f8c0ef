/*
 * Swaps the model returned for a fluid state for another fluid's model. This happens when the
 * fluid's block tint names a non-blank override block that resolves to a fluid state. The override
 * model is found by calling get again on the same model set.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.BlockTint;
import com.dordevia.abdiksmod.feature.BlockTintFeature;

import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FluidStateModelSet.class)
public abstract class FluidModelOverrideMixin {
    /**
     * Per-thread re-entry flag: the nested get call also reaches this hook, and the flag makes
     * that inner call keep its own result, so an override chain cannot recurse.
     */
    private static final ThreadLocal<Boolean> abdiksmod$resolving = ThreadLocal.withInitial(() -> false);

    @Inject(
            method = "get",
            at = @At("RETURN"),
            cancellable = true
    )
    private void abdiksmod$overrideFluidModel(FluidState state, CallbackInfoReturnable<FluidModel> cir) {
        if (abdiksmod$resolving.get()) return;
        BlockTint tint = BlockTintFeature.getForFluid(state);
        if (tint == null || tint.modelOverrideBlockId == null || tint.modelOverrideBlockId.isBlank()) return;
        FluidState overrideState = BlockTintFeature.resolveFluidState(tint.modelOverrideBlockId);
        if (overrideState == null) return;
        abdiksmod$resolving.set(true);
        try {
            FluidStateModelSet self = (FluidStateModelSet) (Object) this;
            cir.setReturnValue(self.get(overrideState));
        } finally {
            abdiksmod$resolving.set(false);
        }
    }
}
