/*
 * Adjusts the game's field of view as getFov returns, dividing it by ZoomFeature's divisor for the
 * current frame.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.ZoomFeature;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Divides the field of view by the zoom level of the frame. */
@Mixin(GameRenderer.class)
public abstract class ZoomFovMixin {

    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void abdiksmod$zoomFov(Camera camera, float partialTick, boolean useFovSetting, CallbackInfoReturnable<Float> cir) {
        float divisor = ZoomFeature.divisorForFrame();
        // A divisor of 1 means no zoom and leaves the value untouched; otherwise a base of 70
        // divided by 4 gives 17.5, and divided by 4.5 gives about 15.6.
        if (divisor != 1.0f) cir.setReturnValue(cir.getReturnValue() / divisor);
    }
}
