/*
 * Forwards scroll events to ModuleTreeOverlay while it is visible, and cancels the rest of
 * onScroll when the overlay consumes one.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.gui.overlay.ModuleTreeOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class OverlayMouseScrollMixin {

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void abdiksmod$onScroll(long handle, double xoffset, double yoffset, CallbackInfo ci) {
        if (!ModuleTreeOverlay.isVisible()) return;

        Minecraft mc = Minecraft.getInstance();
        int mouseX = (int) mc.mouseHandler.getScaledXPos(mc.getWindow());
        int mouseY = (int) mc.mouseHandler.getScaledYPos(mc.getWindow());
        // Only the vertical offset is passed, with the cursor at truncated scaled coordinates.
        // When the overlay returns false, the scroll is handled normally.
        if (ModuleTreeOverlay.mouseScrolled(mouseX, mouseY, yoffset)) {
            ci.cancel();
        }
    }
}
