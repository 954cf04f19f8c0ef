/*
 * Draws the enabled third-person custom meshes onto the local player's own model, each attached to
 * a chosen body part. The hook runs right after the second PoseStack.translate call in submit, so
 * it inherits the renderer's entity transform. For each project with a loaded model it poses the
 * player model once, finds the bone named by the attach point, and stacks the bone transform,
 * offset, X/Y/Z rotation and uniform scale. It then hands the mesh and its poses to MeshRenderer.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.CustomMeshFeature;
import com.dordevia.abdiksmod.feature.CustomMeshProject;
import com.dordevia.abdiksmod.feature.playersize.PlayerSizeStateAccessor;
import com.dordevia.abdiksmod.meshlib.MeshModel;
import com.dordevia.abdiksmod.meshlib.MeshRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class CustomMeshAttachmentMixin {
    /**
     * Shadow of the renderer's model field; only a PlayerModel is used, and any other model type
     * makes the hook return early.
     */
    @Shadow protected EntityModel model;

    @Inject(
            method = "submit",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(FFF)V",
                    ordinal = 1,
                    shift = At.Shift.AFTER
            )
    )
    private void abdiksmod$renderCustomMeshes(LivingEntityRenderState state, PoseStack poseStack,
                                              SubmitNodeCollector submitNodeCollector, CameraRenderState camera,
                                              CallbackInfo ci) {
        // Only avatar render states are handled; the state is cast to PlayerSizeStateAccessor to
        // read its profile UUID.
        if (!(state instanceof AvatarRenderState avatarState)) return;
        UUID uuid = ((PlayerSizeStateAccessor) avatarState).abdiksmod$getProfileUuid();
        Minecraft client = Minecraft.getInstance();
        LocalPlayer localPlayer = client.player;
        // Meshes are drawn only for the local player's own avatar, so other players, a null UUID
        // or a missing local player skip the hook.
        if (uuid == null || localPlayer == null || !uuid.equals(localPlayer.getUUID())) return;
        if (!(this.model instanceof PlayerModel playerModel)) return;

        List<CustomMeshProject> projects = CustomMeshFeature.enabledProjectsFor("THIRD_PERSON");
        if (projects.isEmpty()) return;

        // setupAnim runs at most once, and only when some project has a loaded model, so the bones
        // hold the current pose before any of them is read.
        boolean animSetup = false;
        for (CustomMeshProject project : projects) {
            MeshModel model = CustomMeshFeature.model(project);
            if (model == null) continue;
            if (!animSetup) {
                playerModel.setupAnim(avatarState);
                animSetup = true;
            }
            ModelPart bone = boneFor(playerModel, project.attachPoint);
            if (bone == null) continue;
            // Push and pop keep each project's transforms separate, so they don't pile up across
            // projects or leak into the rest of submit.
            poseStack.pushPose();
            bone.translateAndRotate(poseStack);
            poseStack.translate(project.offsetX, project.offsetY, project.offsetZ);
            poseStack.mulPose(Axis.XP.rotationDegrees(project.rotX));
            poseStack.mulPose(Axis.YP.rotationDegrees(project.rotY));
            poseStack.mulPose(Axis.ZP.rotationDegrees(project.rotZ));
            poseStack.scale(project.scale, project.scale, project.scale);
            MeshRenderer.render(model, CustomMeshFeature.poses(project), poseStack,
                    submitNodeCollector, avatarState.lightCoords);
            poseStack.popPose();
        }
    }

    /**
     * Maps an attach-point string to a player model part, and any unknown string gives null, which
     * skips that project; matching is case-sensitive, so "head" is not matched.
     */
    private static ModelPart boneFor(PlayerModel model, String attachPoint) {
        return switch (attachPoint) {
            case "HEAD" -> model.getHead();
            case "BODY" -> model.body;
            case "RIGHT_ARM" -> model.rightArm;
            case "LEFT_ARM" -> model.leftArm;
            case "RIGHT_LEG" -> model.rightLeg;
            case "LEFT_LEG" -> model.leftLeg;
            default -> null;
        };
    }
}
