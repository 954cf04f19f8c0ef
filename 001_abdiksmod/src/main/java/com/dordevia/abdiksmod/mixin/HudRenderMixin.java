package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.AbdiksModClient;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the HUD overlay through the {@link GuiGraphicsExtractor}
 * pipeline.
 *
 * <p>We hook the TAIL of {@code extractRenderState} so vanilla HUD
 * elements are extracted first and our HUD draws are appended after
 * them.
 */
@Mixin(Hud.class)
public abstract class HudRenderMixin {

    /**
     * TAIL means vanilla HUD elements are already extracted, so anything added here comes after
     * them.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void abdiksmod$renderHud(GuiGraphicsExtractor guiGraphicsExtractor, DeltaTracker deltaTracker, CallbackInfo ci) {
        // This receives the same extractor and delta tracker vanilla used for this frame.
        AbdiksModClient.renderHud(guiGraphicsExtractor, deltaTracker);
    }
}
