/*
 * At the end of lightmap state extraction, sets both the block and sky factors to 100 whenever
 * fullbright is enabled; when it is off, the extracted values stand.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightmapRenderStateExtractor.class)
public class FullbrightLightmapMixin {

    /**
     * TAIL placement lets extract finish first, so these writes override its own assignments.
     */
    @Inject(
            method = "extract",
            at = @At("TAIL")
    )
    private void abdiksmod$forceFullbright(
            LightmapRenderState state,
            float partialTicks,
            CallbackInfo ci
    ) {
        if (AbdiksConfig.get().fullbrightEnabled) {
            state.blockFactor = 100.0F;
            state.skyFactor = 100.0F;
        }
    }
}
