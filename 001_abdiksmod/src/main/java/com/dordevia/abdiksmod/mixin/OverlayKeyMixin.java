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

/**
 * Global key-press interception while the module overlay is visible.
 *
 * <ul>
 *   <li>When a key rebind is in progress (see
 *       {@link ModuleKeybinds#isCapturing()}), the key press is handed
 *       to {@link ModuleKeybinds} and swallowed.</li>
 *   <li>Otherwise ESC closes the overlay and is swallowed.</li>
 *   <li>All other keys pass through to vanilla.</li>
 * </ul>
 */
@Mixin(KeyboardHandler.class)
public abstract class OverlayKeyMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void abdiksmod$onKeyPress(long handle, int action, KeyEvent event, CallbackInfo ci) {
        // While the overlay is hidden, every key goes to vanilla untouched.
        if (!ModuleTreeOverlay.isVisible()) return;
        // Only presses are handled. Releases and repeats pass through, so holding a key never
        // binds or closes twice.
        if (action != GLFW.GLFW_PRESS) return;

        int key = event.key();
        if (ModuleKeybinds.isCapturing()) {
            // Escape while capturing unbinds instead of binding
            // key=256. Only non-ESC keys are bound.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                ModuleKeybinds.unbindCapturing();
            } else {
                ModuleKeybinds.onKey(key);
            }
            // Cancelling keeps the captured key, ESC included, from also triggering its vanilla
            // action.
            ci.cancel();
            return;
        }

        if (key != GLFW.GLFW_KEY_ESCAPE) return;
        ModuleTreeOverlay.close();
        // Swallowed so the ESC that closed the overlay does not also reach vanilla handling.
        ci.cancel();
    }
}
