package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.AutoUpdaterFeature;
import com.dordevia.abdiksmod.feature.WorldBoxRenderer;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Closes the {@link WorldBoxRenderer} when GameRenderer closes, and
 * runs the auto-updater's shutdown step.
 *
 * <p>Injecting into {@code GameRenderer.close()} releases the renderer's
 * resources deterministically during a clean client shutdown instead of
 * leaving them to the GC.
 */
@Mixin(GameRenderer.class)
public class GameRendererCleanupMixin {

    /**
     * RETURN runs after vanilla has closed its own resources.
     */
    @Inject(method = "close", at = @At("RETURN"))
    private void abdiksmod$cleanupOnClose(CallbackInfo ci) {
        // Each step has its own try, so a failure here still lets the updater hook run.
        try {
            WorldBoxRenderer.close();
        } catch (Throwable t) {
            // Cleanup-on-shutdown must not block shutdown — swallow
            // and continue.
            System.out.println("[AbdiksMod] Cleanup on shutdown skipped (non-fatal).");
        }
        // Auto-updater shutdown hook: launches the update helper if an
        // update is staged. Wrapped defensively so a failure never
        // breaks game shutdown.
        try {
            // This runs whether or not the renderer cleanup above succeeded.
            AutoUpdaterFeature.launchHelperIfStagedOnShutdown();
        } catch (Throwable t) {
            System.out.println("[AbdiksMod] AutoUpdater shutdown hook skipped (non-fatal).");
        }
    }
}
