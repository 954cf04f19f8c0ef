/*
 * Hooks the living-entity submit path to hand player models to PlayerOutlineFeature with the pose
 * stack as vanilla has just translated it. Only avatar render states go on. The local player is
 * recognised by matching entity id, and any other avatar also needs the playerOutlineOthers config
 * flag. The shadowed model and layer list are passed through together with the isSelf result.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.PlayerOutlineFeature;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Submits the Player Outline for avatars once vanilla has positioned the model,
 * for the local player always and for other players only when enabled in the config.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class PlayerOutlineRenderMixin {

    /**
     * Shadowed renderer model; an outline is only submitted when it is a PlayerModel.
     */
    @Shadow
    protected EntityModel model;

    /**
     * Shadowed render layers, forwarded unchanged to the outline feature.
     */
    @Shadow
    protected List<RenderLayer> layers;

    /**
     * ordinal = 1 selects the second translate(FFF) call inside submit, and Shift.AFTER runs the
     * hook once that translate has been applied to poseStack.
     */
    @Inject(method = "submit", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(FFF)V",
            ordinal = 1, shift = At.Shift.AFTER))
    private void abdiksmod$renderPlayerOutline(LivingEntityRenderState state, PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector, CameraRenderState camera, CallbackInfo ci) {
        if (!(state instanceof AvatarRenderState avatarState)) {
            return;
        }

        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player loaded (null), isSelf is false, so the avatar goes through the
        // config check below as another player.
        boolean isSelf = player != null && avatarState.id == player.getId();

        // Other players stop here when playerOutlineOthers is off, and the local player always
        // passes.
        if (!isSelf && !AbdiksConfig.get().playerOutlineOthers) {
            return;
        }

        // Any other model type makes the hook return without drawing anything.
        if (model instanceof PlayerModel playerModel) {
            PlayerOutlineFeature.render(playerModel, avatarState, poseStack, submitNodeCollector, layers, isSelf);
        }
    }
}
