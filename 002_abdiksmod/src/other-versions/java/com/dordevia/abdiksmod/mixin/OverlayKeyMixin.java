/*
 * Intercepts key presses while ModuleTreeOverlay is visible. The overlay gets the key first unless
 * a keybind is being captured. Otherwise a capture takes the next press, and failing that Escape
 * closes the overlay. Every handled key cancels the rest of keyPress.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.accessor.ModuleKeybinds;
import com.dordevia.abdiksmod.gui.overlay.ModuleTreeOverlay;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class OverlayKeyMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void abdiksmod$onKeyPress(long handle, int action, KeyEvent event, CallbackInfo ci) {
        if (!ModuleTreeOverlay.isVisible()) return;

        // During capture the overlay is skipped, so the key reaches ModuleKeybinds instead.
        if (!ModuleKeybinds.isCapturing() && ModuleTreeOverlay.onKey(event.key(), action, event.modifiers())) {
            ci.cancel();
            return;
        }
        // Releases and repeats that the overlay did not take pass through unchanged.
        if (action != GLFW.GLFW_PRESS) return;
        int key = event.key();
        if (ModuleKeybinds.isCapturing()) {
            // Escape during capture unbinds the entry instead of binding Escape itself.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                ModuleKeybinds.unbindCapturing();
            } else {
                ModuleKeybinds.onKey(key);
            }
            ci.cancel();
            return;
        }
        // Any other pressed key outside capture passes through to the game.
        if (key != GLFW.GLFW_KEY_ESCAPE) return;

        ModuleTreeOverlay.close();
        ci.cancel();
    }
}
