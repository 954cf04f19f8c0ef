/*
 * With fullbright enabled, overwrites the light coordinates of each extracted entity render state
 * after extraction, so anything reading the state uses the fixed value whatever was computed.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public class FullbrightEntityStateMixin {

    /**
     * Kept equal to the constant in FullbrightEntityMixin, which forces the same value through the
     * packed light lookup.
     */
    private static final int MAX_PACKED_LIGHT = 0xF000F0;

    @Inject(
            method = "extractEntity",
            at = @At("RETURN")
    )
    private void abdiksmod$forceFullbrightState(Entity entity, float partialTicks,
                                                CallbackInfoReturnable<EntityRenderState> cir) {
        if (AbdiksConfig.get().fullbrightEnabled) {
            EntityRenderState state = cir.getReturnValue();
            if (state != null) {
                state.lightCoords = MAX_PACKED_LIGHT;
            }
        }
    }
}
