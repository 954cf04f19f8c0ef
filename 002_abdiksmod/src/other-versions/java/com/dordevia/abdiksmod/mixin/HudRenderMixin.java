/*
 * After the HUD extracts its render state, runs the mod's HUD drawing with the same graphics
 * extractor and delta tracker, wrapped in FeatureGuard under the label "HUD render".
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.AbdiksModClient;
import com.dordevia.abdiksmod.accessor.FeatureGuard;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class HudRenderMixin {
    /**
     * TAIL placement means the mod's HUD elements are submitted after the vanilla ones.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void abdiksmod$renderHud(GuiGraphicsExtractor guiGraphicsExtractor, DeltaTracker deltaTracker, CallbackInfo ci) {
        FeatureGuard.run("HUD render", () -> AbdiksModClient.renderHud(guiGraphicsExtractor, deltaTracker));
    }
}
