/*
 * Mixes into the client player's movement step to turn sprinting on while Auto Sprint is enabled
 * and the forward key is down. It only ever starts a sprint; stopping is left to the game's own
 * logic later in the same step.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.AutoSprintFeature;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Auto Sprint: starts sprinting whenever the forward key is held. At HEAD of the movement step,
 * so vanilla's own checks (hunger, blindness, sneaking...) still stop the sprint afterwards.
 */
@Mixin(LocalPlayer.class)
public abstract class AutoSprintMixin {

    @Inject(method = "aiStep", at = @At("HEAD"))
    private void abdiksmod$autoSprint(CallbackInfo ci) {
        // At runtime the mixin's this is the LocalPlayer it was merged into; the cast through
        // Object is what lets that compile.
        LocalPlayer self = (LocalPlayer) (Object) this;
        // Players already sprinting are skipped, so the flag is not set again every tick.
        if (AutoSprintFeature.isEnabled() && Minecraft.getInstance().options.keyUp.isDown() && !self.isSprinting()) {
            self.setSprinting(true);
        }
    }
}
