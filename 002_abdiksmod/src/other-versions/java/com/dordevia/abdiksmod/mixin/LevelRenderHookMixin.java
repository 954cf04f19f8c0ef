/*
 * After LevelRenderer.render finishes, runs each world-space drawing step in turn. Each step is a
 * method reference handed to FeatureGuard.run together with a text label. The feature steps run
 * first, followed by the sphere, glow, box and text renderer calls.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.accessor.FeatureGuard;
import com.dordevia.abdiksmod.feature.DangerZoneFeature;
import com.dordevia.abdiksmod.feature.DeployableFeature;
import com.dordevia.abdiksmod.feature.DropTrackerFeature;
import com.dordevia.abdiksmod.feature.TempWaypointFeature;
import com.dordevia.abdiksmod.feature.WaypointFeature;
import com.dordevia.abdiksmod.feature.WorldBoxRenderer;
import com.dordevia.abdiksmod.feature.WorldGlowRenderer;
import com.dordevia.abdiksmod.feature.WorldSphereRenderer;
import com.dordevia.abdiksmod.feature.WorldTextRenderer;
import com.dordevia.abdiksmod.feature.leap.LeapZoneFeature;
import com.dordevia.abdiksmod.feature.simonsays.SimonSaysFeature;
import com.dordevia.abdiksmod.feature.slayer.SlayerEggFeature;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRenderHookMixin {

    /**
     * A TAIL hook, so these steps run only when render reaches its normal return, once per
     * rendered frame.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void abdiksmod$afterRenderLevel(CallbackInfo ci) {
        FeatureGuard.run("DangerZone render", DangerZoneFeature::renderOutlines);
        FeatureGuard.run("DropTracker render", DropTrackerFeature::renderBoxes);
        FeatureGuard.run("Waypoint render", WaypointFeature::renderBoxes);
        FeatureGuard.run("Egg sac render", SlayerEggFeature::renderBoxes);
        FeatureGuard.run("LeapZone render", LeapZoneFeature::render);
        FeatureGuard.run("Temp waypoint render", TempWaypointFeature::render);
        FeatureGuard.run("SimonSays render", SimonSaysFeature::render);
        FeatureGuard.run("Deployable render", DeployableFeature::render);
        // Keep these four calls after every feature step, so anything a feature queues with these
        // renderers this frame is included in the same pass.
        FeatureGuard.run("World sphere flush", WorldSphereRenderer::flush);
        FeatureGuard.run("World glow draw", WorldGlowRenderer::drawQueued);
        FeatureGuard.run("World box flush", WorldBoxRenderer::flush);
        FeatureGuard.run("World text flush", WorldTextRenderer::flush);
    }
}
