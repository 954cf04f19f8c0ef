package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.playersize.PlayerSizeFeature;
import com.dordevia.abdiksmod.feature.playersize.PlayerSizeStateAccessor;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public abstract class PlayerSizeScaleMixin {

    /**
     * Stores the player's UUID on the render state so later render steps can look up its scale
     * without the entity.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void abdiksmod$stashProfileUuid(Avatar entity, AvatarRenderState reusedState, float partialTicks, CallbackInfo ci) {
        // Only players carry a profile UUID; other avatars clear it, as the state is reused.
        ((PlayerSizeStateAccessor) reusedState).abdiksmod$setProfileUuid(
                entity instanceof Player player ? player.getUUID() : null);
    }

    /**
     * Runs at TAIL, after vanilla has set nameTagAttachment, so the shift here is not overwritten.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void abdiksmod$adjustNameTagHeight(Avatar entity, AvatarRenderState reusedState, float partialTicks, CallbackInfo ci) {
        // There is no tag to move when vanilla left the attachment null.
        if (reusedState.nameTagAttachment == null) return;
        UUID profileUuid = ((PlayerSizeStateAccessor) reusedState).abdiksmod$getProfileUuid();
        // A null result means no custom scale. Index 1 is the vertical factor.
        float[] scale = PlayerSizeFeature.getEffectiveScale(profileUuid);
        if (scale == null) return;
        // Example: a vertical scale of 1.5 and a box height of 1.8 raise the tag 0.9 blocks. A
        // scale of 0.5 lowers it 0.9.
        float deltaY = (scale[1] - 1f) * entity.getBbHeight();
        reusedState.nameTagAttachment = reusedState.nameTagAttachment.add(0.0, deltaY, 0.0);
    }

    /** Scales the model by the player's size at TAIL, after vanilla's own model scale. */
    @Inject(method = "scale", at = @At("TAIL"))
    private void abdiksmod$scaleModel(AvatarRenderState state, PoseStack poseStack, CallbackInfo ci) {
        float[] scale = PlayerSizeFeature.getEffectiveScale(((PlayerSizeStateAccessor) state).abdiksmod$getProfileUuid());
        if (scale != null) poseStack.scale(scale[0], scale[1], scale[2]);
    }
}
