package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.relic.RelicGuardFeature;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cancels a block use at the start of {@code MultiPlayerGameMode.useItemOn} when the relic
 * guard decides the placement is wrong.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class RelicPlaceGuardMixin {

    /**
     * At HEAD, so a blocked placement skips all of vanilla's handling for this use.
     */
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void abdiksmod$blockWrongRelic(LocalPlayer player, InteractionHand hand,
                                           BlockHitResult blockHit,
                                           CallbackInfoReturnable<InteractionResult> cir) {
        // Without a hit target there is no position to check, so vanilla handles the use.
        if (blockHit == null) return;
        if (RelicGuardFeature.shouldBlock(player, hand, blockHit.getBlockPos())) {
            // Skip the vanilla handler and report the use as failed.
            cir.setReturnValue(InteractionResult.FAIL);
        }
    }
}
