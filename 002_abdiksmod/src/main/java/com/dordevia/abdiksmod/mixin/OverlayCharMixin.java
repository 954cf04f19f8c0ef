/*
 * Passes each typed character's codepoint to ModuleTreeOverlay before the keyboard handler acts on
 * it. When the overlay reports the character as handled, the rest of charTyped is cancelled.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.gui.overlay.ModuleTreeOverlay;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.CharacterEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class OverlayCharMixin {

    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void abdiksmod$onCharTyped(long handle, CharacterEvent event, CallbackInfo ci) {
        if (ModuleTreeOverlay.onChar(event.codepoint())) {
            ci.cancel();
        }
    }
}
