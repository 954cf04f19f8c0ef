package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.shapespin.ShapeSpinFeature;
import com.dordevia.abdiksmod.meshlib.MeshModel;
import com.dordevia.abdiksmod.meshlib.MeshRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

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

/**
 * Draws the spinning shape model on the off-hand arm in place of the held item when a
 * model is loaded. Hooks {@code submitArmWithItem}; only the off-hand is replaced.
 *
 * <p>The shape is positioned with vanilla's {@code applyItemArmTransform}, then
 * translated up and scaled by the configured size before being submitted in the
 * current shape colour.</p>
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ShapeSpinRenderMixin {

    /**
     * Shadowed so the shape follows vanilla's arm placement. Mixin binds it to the real method.
     */
    @Shadow
    private void applyItemArmTransform(PoseStack poseStack, HumanoidArm arm, float inverseArmHeight) {
        throw new AssertionError("mixin target not applied");
    }

    private static final float SHAPE_SCALE = 0.8F;

    private static final float SHAPE_OFFSET_Y = 0.3f;

    @Inject(method = "submitArmWithItem",
            at = @At("HEAD"),
            cancellable = true)
    private void abdiksmod$renderShapeInstead(AbstractClientPlayer player, float frameInterp,
                                    float xRot, InteractionHand hand, float attack, ItemStack itemStack,
                                    float inverseArmHeight, PoseStack poseStack,
                                    SubmitNodeCollector nodes, int lightCoords, CallbackInfo ci) {
        // The main hand always renders as vanilla.
        if (hand != InteractionHand.OFF_HAND) return;

        MeshModel model = ShapeSpinFeature.model();
        // With no model loaded, vanilla draws the held item as usual.
        if (model == null) return;

        ci.cancel(); // replace the held item for the whole off-hand draw
        renderShape(player, poseStack, nodes, lightCoords, model);
    }

    private void renderShape(AbstractClientPlayer player, PoseStack poseStack,
                             SubmitNodeCollector nodes, int lightCoords, MeshModel model) {
        // The off-hand arm is the opposite of the main arm, so left-handed players get the right
        // arm.
        HumanoidArm arm = player.getMainArm().getOpposite();
        AbdiksConfig cfg = AbdiksConfig.get();

        // Push and pop keep these transforms out of later draws.
        poseStack.pushPose();
        // An inverseArmHeight of 0 keeps the shape at a fixed position.
        applyItemArmTransform(poseStack, arm, 0f);
        poseStack.translate(0f, SHAPE_OFFSET_Y, 0f);
        // Example: a size scale of 1.5 gives 0.8 × 1.5 = 1.2 on every axis.
        float sz = SHAPE_SCALE * cfg.shapeSpinSizeScale;
        poseStack.scale(sz, sz, sz);

        int rgb = ShapeSpinFeature.currentColor();
        // Unpacks 0xRRGGBB into channels. For example, 0xFF8000 gives 255, 128, 0.
        MeshRenderer.render(model, ShapeSpinFeature.poses(model),
                poseStack, nodes, lightCoords,
                (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        poseStack.popPose();
    }
}
