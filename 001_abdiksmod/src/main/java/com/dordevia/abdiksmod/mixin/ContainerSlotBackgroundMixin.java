/*
 * Injects at the start of slot rendering on every container screen, so whatever is drawn here sits
 * under the items. Rarity circles are drawn for each active slot first; then the Party Finder
 * filter receives the whole slot list and draws its marks on top of the circles.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.PartyFinderFilterFeature;
import com.dordevia.abdiksmod.feature.RarityCircleFeature;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws behind the items of a container screen, before vanilla draws the slots: the rarity
 * circles, then the Party Finder marks on listings with an ignored player.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class ContainerSlotBackgroundMixin {

    /**
     * Shadowed so the mixin can read the screen's menu and its slot list.
     */
    @Shadow @Final protected AbstractContainerMenu menu;

    @Inject(method = "renderSlots", at = @At("HEAD"))
    private void abdiksmod$slotBackgrounds(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
        for (Slot slot : menu.slots) {
            // Inactive slots get no circle, while the Party Finder pass below still receives every
            // slot.
            if (slot.isActive()) RarityCircleFeature.render(graphics, slot.getItem(), slot.x, slot.y);
        }
        // Runs after the loop, so its marks cover the circles wherever both apply.
        PartyFinderFilterFeature.drawOverlaysForSlots(graphics, menu.slots);
    }
}
