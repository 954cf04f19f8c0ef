/*
 * Sends mouse button events to ModuleTreeOverlay while it is visible, using scaled GUI coordinates
 * truncated to int. A consumed event cancels the rest of onButton, and anything else passes
 * through.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.gui.overlay.ModuleTreeOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class OverlayMouseButtonMixin {

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void abdiksmod$onButton(long handle, MouseButtonInfo rawButtonInfo, int action, CallbackInfo ci) {
        if (!ModuleTreeOverlay.isVisible()) return;

        Minecraft mc = Minecraft.getInstance();
        int mouseX = (int) mc.mouseHandler.getScaledXPos(mc.getWindow());
        int mouseY = (int) mc.mouseHandler.getScaledYPos(mc.getWindow());

        // Any action other than GLFW_PRESS counts as mouse-up. For example, a release of button 0
        // at scaled (120.7, 45.2) becomes onMouseUp(120, 45, 0).
        boolean consumed = action == GLFW.GLFW_PRESS
                ? ModuleTreeOverlay.onMouseDown(mouseX, mouseY, rawButtonInfo.button())
                : ModuleTreeOverlay.onMouseUp(mouseX, mouseY, rawButtonInfo.button());
        if (consumed) ci.cancel();
    }
}
