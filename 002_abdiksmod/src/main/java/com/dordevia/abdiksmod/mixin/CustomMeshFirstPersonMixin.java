/*
 * Replaces the first-person off-hand arm-and-item draw with the enabled first-person custom meshes
 * whenever at least one of them has a loaded model. The hook runs at the head of
 * submitArmWithItem. It checks that the hand is the off hand and looks for a loaded model. If it
 * finds one, it cancels the vanilla draw and renders each mesh in the off arm's item transform
 * plus the project's offset, rotation and scale.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.CustomMeshFeature;
import com.dordevia.abdiksmod.feature.CustomMeshProject;
import com.dordevia.abdiksmod.meshlib.MeshModel;
import com.dordevia.abdiksmod.meshlib.MeshRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class CustomMeshFirstPersonMixin {
    /**
     * Shadow stub for the target's private arm transform; its body runs only if the mixin was not
     * applied.
     */
    @Shadow private void applyItemArmTransform(PoseStack poseStack, HumanoidArm arm, float inverseArmHeight) {
        throw new AssertionError("mixin target not applied");
    }

    @Inject(
            method = "submitArmWithItem",
            at = @At("HEAD"),
            cancellable = true
    )
    private void abdiksmod$renderCustomMeshFirstPerson(AbstractClientPlayer player, float frameInterp, float xRot,
                                                       InteractionHand hand, float attack, ItemStack itemStack,
                                                       float inverseArmHeight, PoseStack poseStack,
                                                       SubmitNodeCollector submitNodeCollector, int lightCoords, CallbackInfo ci) {
        // Main-hand rendering is never changed.
        if (hand != InteractionHand.OFF_HAND) return;
        List<CustomMeshProject> projects = CustomMeshFeature.enabledProjectsFor("FIRST_PERSON");
        // This first pass decides whether to cancel; with an empty list or no loaded model, the
        // vanilla off-hand rendering goes ahead unchanged.
        boolean anyVisible = false;
        for (CustomMeshProject project : projects) {
            if (CustomMeshFeature.model(project) != null) {
                anyVisible = true;
                break;
            }
        }
        if (!anyVisible) return;
        ci.cancel();
        // The off hand is on the arm opposite the main arm, so a right-handed player gets the left
        // arm.
        HumanoidArm arm = player.getMainArm().getOpposite();
        for (CustomMeshProject project : projects) {
            MeshModel model = CustomMeshFeature.model(project);
            if (model == null) continue;
            poseStack.pushPose();
            // inverseArmHeight is fixed at 0 here, so the passed-in value has no effect on where
            // the meshes sit.
            applyItemArmTransform(poseStack, arm, 0.0F);
            poseStack.translate(project.offsetX, project.offsetY, project.offsetZ);
            poseStack.mulPose(Axis.XP.rotationDegrees(project.rotX));
            poseStack.mulPose(Axis.YP.rotationDegrees(project.rotY));
            poseStack.mulPose(Axis.ZP.rotationDegrees(project.rotZ));
            poseStack.scale(project.scale, project.scale, project.scale);
            MeshRenderer.render(model, CustomMeshFeature.poses(project), poseStack,
                    submitNodeCollector, lightCoords);
            poseStack.popPose();
        }
    }
}
