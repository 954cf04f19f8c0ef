/*
 * Every frame, once the world has been rendered, passes the game renderer to
 * PostProcessGlowFeature, which applies the live glow only while it is active; the GUI is drawn
 * after this point.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.PostProcessGlowFeature;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the live-colour glow chain on the main target once the world is drawn, before the GUI.
 */
@Mixin(GameRenderer.class)
public abstract class LiveGlowMixin {

    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void abdiksmod$processLiveGlow(DeltaTracker deltaTracker, CallbackInfo ci) {
        // The feature decides whether anything runs; this hook only supplies the renderer each
        // frame.
        PostProcessGlowFeature.processLiveIfActive((GameRenderer) (Object) this);
    }
}
