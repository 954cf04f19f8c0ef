/*
 * Catches mouse scrolling before the game handles it and offers the vertical amount to
 * ZoomFeature, which returns true when it used the scroll for zoom.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.ZoomFeature;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While the zoom key is held, the scroll wheel changes the zoom level instead of the hotbar slot. */
@Mixin(MouseHandler.class)
public abstract class ZoomScrollMixin {

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void abdiksmod$zoomScroll(long handle, double xoffset, double yoffset, CallbackInfo ci) {
        // Horizontal-only scrolls pass through untouched, and cancelling only on true leaves
        // hotbar scrolling to the game whenever zoom takes no input.
        if (yoffset != 0 && ZoomFeature.onScroll(yoffset)) ci.cancel();
    }
}
