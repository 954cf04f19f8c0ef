package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.DangerZoneFeature;
import com.dordevia.abdiksmod.feature.DropTrackerFeature;
import com.dordevia.abdiksmod.feature.TempWaypointFeature;
import com.dordevia.abdiksmod.feature.WaypointFeature;
import com.dordevia.abdiksmod.feature.WorldBoxRenderer;
import com.dordevia.abdiksmod.feature.WorldTextRenderer;
import com.dordevia.abdiksmod.feature.simonsays.SimonSaysFeature;
import com.dordevia.abdiksmod.feature.slayer.SlayerEggFeature;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After the world has been rendered, draw the queued 3D overlays
 * (danger zones, drop boxes, waypoints, slayer eggs, temp waypoints)
 * and flush the world text.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRenderHookMixin {

    /**
     * At TAIL the world has already been drawn, so these overlays are added after it.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void abdiksmod$afterRenderLevel(CallbackInfo ci) {
        DangerZoneFeature.renderOutlines();
        DropTrackerFeature.renderBoxes();
        WaypointFeature.renderBoxes();
        SlayerEggFeature.renderBoxes();
        // Keep every feature call above the flush. Text queued after the flush would miss this
        // frame's flush.
        TempWaypointFeature.render();
        SimonSaysFeature.render();

        // Draw the boxes every feature above queued this frame.
        WorldBoxRenderer.flush();
        // Flush the world text last
        WorldTextRenderer.flush();
    }
}
