/*
 * Restores the cursor to where it was before the mouse was grabbed. grabMouse stores the cursor
 * position with NoMouseResetFeature. releaseMouse notes at HEAD whether the mouse was grabbed,
 * then at TAIL moves the cursor back if the feature allows it. The two releaseMouse hooks share
 * wasGrabbed, and it is set in HEAD before TAIL reads it in the same call.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.NoMouseResetFeature;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerNoResetMixin {

    @Shadow private double xpos;
    @Shadow private double ypos;
    @Shadow private boolean mouseGrabbed;

    @Unique private boolean abdiksmod$wasGrabbed;

    @Inject(method = "grabMouse", at = @At("HEAD"))
    private void abdiksmod$rememberCursor(CallbackInfo ci) {
        // The position is recorded only on a change from ungrabbed to grabbed in an active window,
        // so repeat grab calls keep the first position.
        if (this.mouseGrabbed) return;
        if (!Minecraft.getInstance().isWindowActive()) return;
        NoMouseResetFeature.remember(this.xpos, this.ypos);
    }

    @Inject(method = "releaseMouse", at = @At("HEAD"))
    private void abdiksmod$noteRelease(CallbackInfo ci) {
        this.abdiksmod$wasGrabbed = this.mouseGrabbed;
    }

    @Inject(method = "releaseMouse", at = @At("TAIL"))
    private void abdiksmod$restoreCursor(CallbackInfo ci) {
        // Releases that happen while not grabbed restore nothing, and the flag is cleared once it
        // has been used.
        if (!this.abdiksmod$wasGrabbed) return;
        this.abdiksmod$wasGrabbed = false;
        if (!NoMouseResetFeature.shouldRestore()) return;
        this.xpos = NoMouseResetFeature.keptX();
        this.ypos = NoMouseResetFeature.keptY();
        // xpos and ypos are set first, so the handler's stored position matches the point where
        // GLFW puts the visible cursor.
        InputConstants.grabOrReleaseMouse(Minecraft.getInstance().getWindow(), GLFW.GLFW_CURSOR_NORMAL, this.xpos, this.ypos);
    }
}
