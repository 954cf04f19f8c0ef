/*
 * When fullbright is enabled, skips the dispatcher's per-entity packed light lookup and returns a
 * fixed constant; otherwise the original lookup runs.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public class FullbrightEntityMixin {

    /**
     * Packed light value returned for every entity while fullbright is on;
     * FullbrightEntityStateMixin uses the same number.
     */
    private static final int MAX_PACKED_LIGHT = 0xF000F0;

    @Inject(
            method = "getPackedLightCoords",
            at = @At("HEAD"),
            cancellable = true
    )
    private void abdiksmod$forceEntityFullbright(Entity entity, float partialTicks,
                                                 CallbackInfoReturnable<Integer> cir) {
        if (AbdiksConfig.get().fullbrightEnabled) {
            cir.setReturnValue(MAX_PACKED_LIGHT);
        }
    }
}
