/*
 * After the level renderer submits entities each frame, hands WorldTextRenderer that frame's
 * collector along with the main camera's position and rotation, so the queued labels are submitted
 * turned toward the viewer. Labels queued later in a frame wait for the next frame's call, as the
 * waypoint test in LauncherTest shows.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.WorldTextRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the world labels queued so far (waypoint names) to the frame's submit collector,
 * facing the camera.
 */
@Mixin(LevelRenderer.class)
public abstract class WorldTextSubmitMixin {

    @Inject(method = "submitEntities", at = @At("TAIL"))
    private void abdiksmod$submitWorldText(PoseStack poseStack, LevelRenderState state,
            SubmitNodeCollector collector, CallbackInfo ci) {
        // The camera is fetched from the client because submitEntities receives no camera
        // argument.
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        WorldTextRenderer.drainInto(collector, camera.position(), camera.rotation());
    }
}
