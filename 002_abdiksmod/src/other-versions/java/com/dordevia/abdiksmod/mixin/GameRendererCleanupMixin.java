/*
 * When the game renderer closes, shuts down the box, sphere and glow world renderers and then runs
 * the auto updater's shutdown hook. Each step has its own try block, so a failure only prints a
 * message. A failure while closing the renderers does not stop the updater hook from running.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.AutoUpdaterFeature;
import com.dordevia.abdiksmod.feature.WorldBoxRenderer;
import com.dordevia.abdiksmod.feature.WorldGlowRenderer;
import com.dordevia.abdiksmod.feature.WorldSphereRenderer;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class GameRendererCleanupMixin {

    @Inject(method = "close", at = @At("RETURN"))
    private void abdiksmod$cleanupOnClose(CallbackInfo ci) {
        try {
            WorldBoxRenderer.close();
            WorldSphereRenderer.close();
            WorldGlowRenderer.close();
        } catch (Throwable t) {
            System.out.println("[AbdiksMod] Cleanup on shutdown skipped (non-fatal).");
        }
        try {
            AutoUpdaterFeature.launchHelperIfStagedOnShutdown();
        } catch (Throwable t) {
            System.out.println("[AbdiksMod] AutoUpdater shutdown hook skipped (non-fatal).");
        }
    }
}
