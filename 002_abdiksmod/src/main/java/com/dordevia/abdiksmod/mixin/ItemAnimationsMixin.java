/*
 * Changes how held items are drawn in first person, driven by AbdiksConfig, which each hook reads
 * through AbdiksConfig.get() on every call. renderItem is scaled at its start, and the first
 * pushPose in submitArmWithItem gets configured offsets and rotations. The hooks can also skip the
 * swing motion, pin both hands at full equip height in tick, and draw a main-hand sword in a fixed
 * blocking pose while the use key is held. Every hook leaves vanilla behaviour in place when
 * itemAnimationsEnabled is false.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemInHandRenderer.class)
public abstract class ItemAnimationsMixin {

    /**
     * Scales only the translation part of the sword-block swing. At attack 0.25, sqrt is 0.5 and
     * sin(0.5π) is 1, so the x offset is -0.4 × 1 × 0.08 = -0.032.
     */
    private static final float SWING_POSITION_DAMPEN = 0.08F;

    /**
     * These are the renderer's previous-tick and current heights for each hand, which
     * maintainEquipHeight overwrites directly.
     */
    @Shadow
    private float mainHandHeight;
    @Shadow
    private float offHandHeight;
    @Shadow
    private float oMainHandHeight;
    @Shadow
    private float oOffHandHeight;

    /**
     * The shadowed transforms let the replacement paths below reuse the renderer's own arm
     * positioning and item drawing.
     */
    @Shadow
    protected abstract void applyItemArmAttackTransform(PoseStack poseStack, HumanoidArm arm, float attack);

    @Shadow
    protected abstract void swingArm(float attack, PoseStack poseStack, int invert, HumanoidArm arm);

    @Shadow
    protected abstract void applyItemArmTransform(PoseStack poseStack, HumanoidArm arm, float inverseArmHeight);

    /**
     * Calls through this shadow reach the real renderItem, so the HEAD hook on renderItem also
     * scales the blocking sword.
     */
    @Shadow
    public abstract void renderItem(LivingEntity mob, ItemStack itemStack, ItemDisplayContext type, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords);

    /**
     * Runs at the start of every renderItem call, whatever the display context. Empty stacks and
     * stacks with a map ID keep their normal size. A size of exactly 1.0 skips the call, because
     * scaling by 1 changes nothing. The scale stays on the caller's current pose until the caller
     * pops it.
     */
    @Inject(method = "renderItem", at = @At("HEAD"))
    private void abdiksmod$applyPositionAndSize(LivingEntity mob, ItemStack itemStack, ItemDisplayContext type,
                                                PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                                                int lightCoords, CallbackInfo ci) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (itemStack.isEmpty() || itemStack.has(DataComponents.MAP_ID)) return;
        if (!cfg.itemAnimationsEnabled || cfg.itemAnimSize == 1.0f) return;

        poseStack.scale(cfg.itemAnimSize, cfg.itemAnimSize, cfg.itemAnimSize);
    }

    /**
     * Stands in for the first pushPose in submitArmWithItem, so it must still push, or the
     * method's later popPose would unbalance the stack. The parameters after the instance are the
     * target method's captured arguments. The offsets sit on the new pose and are undone with it.
     */
    @Redirect(method = "submitArmWithItem",
              at = @At(value = "INVOKE",
                       target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V",
                       ordinal = 0))
    private void abdiksmod$applyHandOffsets(PoseStack instance,
                                            AbstractClientPlayer player,
                                            float frameInterp,
                                            float xRot,
                                            InteractionHand hand,
                                            float attack,
                                            ItemStack itemStack,
                                            float inverseArmHeight,
                                            PoseStack poseStack,
                                            SubmitNodeCollector submitNodeCollector,
                                            int lightCoords) {
        instance.pushPose();
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.itemAnimationsEnabled) return;
        if (itemStack.isEmpty() || itemStack.has(DataComponents.MAP_ID)) return;

        // X is mirrored by hand, not by arm side. An itemAnimX of 0.1 gives 0.1 for the main hand
        // and -0.1 for the off hand.
        float x = (hand == InteractionHand.MAIN_HAND) ? cfg.itemAnimX : -cfg.itemAnimX;
        instance.translate(x, cfg.itemAnimY, cfg.itemAnimZ);
        // Rotations multiply onto the pose in X, Y, Z order, and reordering them changes the final
        // orientation.
        instance.mulPose(Axis.XP.rotationDegrees(cfg.itemAnimPitch));
        instance.mulPose(Axis.YP.rotationDegrees(cfg.itemAnimYaw));
        instance.mulPose(Axis.ZP.rotationDegrees(cfg.itemAnimRoll));
    }

    /**
     * With no-swing on, the rest of swingArm is cancelled and only the attack transform is applied
     * in its place.
     */
    @Inject(method = "swingArm", at = @At("HEAD"), cancellable = true)
    private void abdiksmod$handleNoSwing(float attack, PoseStack poseStack, int invert, HumanoidArm arm, CallbackInfo ci) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.itemAnimationsEnabled || !cfg.itemAnimNoSwing) return;

        ci.cancel();
        applyItemArmAttackTransform(poseStack, arm, attack);
    }

    /**
     * Makes tick see a swap scale of 1.0 when either no-swing or no-equip-reset is on. Otherwise
     * the player's own value passes through.
     */
    @Redirect(method = "tick",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/client/player/LocalPlayer;getItemSwapScale(F)F"))
    private float abdiksmod$overrideItemSwapScale(LocalPlayer player, float partialTick) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (cfg.itemAnimationsEnabled && (cfg.itemAnimNoSwing || cfg.itemAnimNoEquipReset)) {
            return 1.0f;
        }
        return player.getItemSwapScale(partialTick);
    }

    /**
     * Runs after tick has updated the heights. Setting both the previous and current value to 1.0
     * means any blend of the two, at any partial tick, is also 1.0.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void abdiksmod$maintainEquipHeight(CallbackInfo ci) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.itemAnimationsEnabled || !cfg.itemAnimNoEquipReset) return;

        oMainHandHeight = 1.0f;
        mainHandHeight = 1.0f;
        oOffHandHeight = 1.0f;
        offHandHeight = 1.0f;
    }

    /**
     * Forces true before the original check runs, so every held-item change counts as an instant
     * replacement. When the setting is off, the original method decides.
     */
    @Inject(method = "shouldInstantlyReplaceVisibleItem", at = @At("HEAD"), cancellable = true)
    private void abdiksmod$forceInstantSwap(ItemStack oldItem, ItemStack newItem, CallbackInfoReturnable<Boolean> cir) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (cfg.itemAnimationsEnabled && cfg.itemAnimNoEquipReset) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Needs all of these: use key held, a sword in the main hand, and not scoping. It pushes and
     * pops its own pose, then cancels the rest of submitArmWithItem, so vanilla's draw for that
     * hand and the offset redirect both skip that frame.
     */
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void abdiksmod$fakeSwordBlock(AbstractClientPlayer player, float frameInterp, float xRot, InteractionHand hand, float attack, ItemStack itemStack, float inverseArmHeight, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords, CallbackInfo ci) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.itemAnimationsEnabled || !cfg.itemAnimSwordBlockEnabled) return;
        if (hand != InteractionHand.MAIN_HAND) return;

        if (itemStack.isEmpty() || !itemStack.is(ItemTags.SWORDS)) return;
        Minecraft client = Minecraft.getInstance();
        if (client.options == null || !client.options.keyUse.isDown()) return;

        if (player.isScoping()) return;

        HumanoidArm arm = player.getMainArm();
        // invert mirrors the X translation and the Y and Z rotations. It is 1 for a right main arm
        // and -1 for a left one.
        int invert = arm == HumanoidArm.RIGHT ? 1 : -1;

        poseStack.pushPose();
        this.applyItemArmTransform(poseStack, arm, inverseArmHeight);
        poseStack.translate(invert * -0.14142136F, 0.35F, 0.14142136F);
        poseStack.mulPose(Axis.XP.rotationDegrees(-102.25F));
        poseStack.mulPose(Axis.YP.rotationDegrees(invert * 13.365F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(invert * 78.05F));

        // At attack 0 this block is skipped, leaving the resting block pose. At attack 1, all
        // three sines hit 0 or 2π, so the translation returns to zero. At attack 0.25, x is
        // -0.032, y is 0, and z is -0.2 × sin(0.25π) × 0.08 ≈ -0.0113.
        if (attack > 0.0f) {
            float sqrtAttack = Mth.sqrt(attack);
            float xSwingPosition = -0.4F * Mth.sin(sqrtAttack * (float)Math.PI) * SWING_POSITION_DAMPEN;
            float ySwingPosition = 0.2F * Mth.sin(sqrtAttack * ((float)Math.PI * 2F)) * SWING_POSITION_DAMPEN;
            float zSwingPosition = -0.2F * Mth.sin(attack * (float)Math.PI) * SWING_POSITION_DAMPEN;
            poseStack.translate(invert * xSwingPosition, ySwingPosition, zSwingPosition);

            // At attack 0.25, swingSine is 1, so the X tilt is -80 × 0.3 = -24°. swingYaw is
            // sin(0.0625π) ≈ 0.195, so the first Y turn is 45 - 1.17 ≈ 43.83°. The closing -45°
            // turn brings the frame back around after the Z and X swings.
            float rotationDampen = 0.3F;
            float swingYaw = Mth.sin(attack * attack * (float)Math.PI);
            float swingSine = Mth.sin(sqrtAttack * (float)Math.PI);
            poseStack.mulPose(Axis.YP.rotationDegrees(invert * (45.0F + swingYaw * -20.0F * rotationDampen)));
            poseStack.mulPose(Axis.ZP.rotationDegrees(invert * swingSine * -20.0F * rotationDampen));
            poseStack.mulPose(Axis.XP.rotationDegrees(swingSine * -80.0F * rotationDampen));
            poseStack.mulPose(Axis.YP.rotationDegrees(invert * -45.0F));
        }

        // The display context follows the main arm side. The pop then balances the push above, and
        // the cancel keeps vanilla from drawing the hand a second time.
        this.renderItem(player, itemStack, arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, poseStack, submitNodeCollector, lightCoords);
        poseStack.popPose();
        ci.cancel();
    }
}
