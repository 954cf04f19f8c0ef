/*
 * After the fog renderer has computed its fog data, this replaces the fog colour's red, green and
 * blue with the configured skybox colour whenever the custom skybox option is on, and keeps the
 * existing alpha.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.util.ARGB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FogRenderer.class)
public abstract class CustomFogMixin {

    @Inject(
            method = "setupFog",
            at = @At("RETURN")
    )
    private void abdiksmod$overrideFogColor(
            Camera camera,
            int renderDistanceInChunks,
            DeltaTracker deltaTracker,
            float darkenWorldAmount,
            ClientLevel level,
            CallbackInfoReturnable<FogData> cir
    ) {
        AbdiksConfig cfg = AbdiksConfig.get();

        if (!cfg.customSkyboxEnabled) {
            return;
        }

        // The returned FogData object is changed in place, so the caller gets the new colour
        // through the same object it returns.
        FogData fog = cir.getReturnValue();
        // Each 0-255 channel is scaled to 0-1, so red 255 becomes 1.0 and red 128 becomes about
        // 0.502.
        float r = ARGB.red(cfg.customSkyboxColor) / 255.0F;
        float g = ARGB.green(cfg.customSkyboxColor) / 255.0F;
        float b = ARGB.blue(cfg.customSkyboxColor) / 255.0F;
        fog.color.set(r, g, b, fog.color.w());
    }
}
