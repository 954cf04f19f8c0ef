/*
 * Cancels BossHealthOverlay.extractRenderState at its head while the config flag is true, so no
 * boss-bar render state is extracted that frame; otherwise the method runs unchanged.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hide Vanilla Bar: skips drawing Minecraft's own boss bars while {@code hideVanillaBossBar} is on.
 */
@Mixin(BossHealthOverlay.class)
public abstract class VanillaBossBarHideMixin {

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void abdiksmod$hideVanillaBossBar(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        // The flag is read from AbdiksConfig on every call, not cached here.
        if (AbdiksConfig.get().hideVanillaBossBar) {
            ci.cancel();
        }
    }
}
