/*
 * At the start of each prepared frame's solid feature pass, lets the player outline feature
 * capture scene depth before executeSolid does any of its own work.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.PlayerOutlineFeature;

import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FeatureRenderDispatcher.PreparedFrame.class)
public abstract class FeatureSolidDepthCaptureMixin {
    @Inject(method = "executeSolid", at = @At("HEAD"))
    private void abdiksmod$captureSceneDepth(CallbackInfo ci) {
        PlayerOutlineFeature.captureSceneDepth();
    }
}
