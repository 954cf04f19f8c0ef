package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.badpixel.ModHideFeature;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes mod-hide "transparent" inside the vanilla anvil screen, so renaming an item there
 * never persists a mod suffix into the item.
 *
 * <ol>
 *   <li>{@link AnvilScreenModHideMixin#abdiksmod$hideModsInSlotName} pre-fills the rename box
 *       from the mod-stripped name of the item placed in the input slot.</li>
 *   <li>{@link AnvilScreenModHideMixin#abdiksmod$hideModsInTypedName} handles every name
 *       change: when an item without a custom name still shows its stripped default name,
 *       an empty name is sent instead, so the stripped label is never saved as a rename.</li>
 * </ol>
 */
@Mixin(AnvilScreen.class)
public abstract class AnvilScreenModHideMixin {

    /**
     * Vanilla's rename box, written directly here for both its value and whether it is editable.
     */
    @Shadow private EditBox name;

    @Inject(method = "slotChanged", at = @At("HEAD"), cancellable = true)
    private void abdiksmod$hideModsInSlotName(AbstractContainerMenu container, int slotIndex,
                                              ItemStack itemStack, CallbackInfo ci) {
        // Any slot other than the input slot, or the toggle being off, leaves vanilla's
        // slotChanged untouched.
        if (!ModHideFeature.enabled() || slotIndex != 0) {
            return;
        }
        try {
            // Only the input slot drives the rename box. Pre-fill it from the mod-stripped
            // item name instead of vanilla's raw name; no rename is sent from here.
            this.name.setValue(itemStack.isEmpty() ? "" : ModHideFeature.getString(itemStack.getHoverName()));
            // An empty input slot leaves an empty, read-only box, matching the empty value set
            // just above.
            this.name.setEditable(!itemStack.isEmpty());
            ((ContainerEventHandler) (Object) this).setFocused(this.name);
            ci.cancel(); // handled here; skip vanilla's pre-fill
        } catch (Throwable t) {
            // The cancel sits at the end of the try, so after any failure vanilla's own pre-fill
            // still runs.
            System.out.println("[AbdiksMod] Mod-hide could not pre-fill the anvil name: " + t);
        }
    }

    /** Intercept every name change and feed the menu a hidden name instead of the raw box text. */
    @Inject(method = "onNameChanged", at = @At("HEAD"), cancellable = true)
    private void abdiksmod$hideModsInTypedName(String typed, CallbackInfo ci) {
        if (!ModHideFeature.enabled()) {
            return; // toggle off → fall through to vanilla behaviour
        }
        try {
            // The cast goes through Object because the mixin class is not statically an
            // AnvilScreen.
            AnvilMenu menu = ((AnvilScreen) (Object) this).getMenu();
            Slot slot = menu.getSlot(0);
            if (slot.hasItem()) {
                // An item without a custom name whose box still shows its stripped default
                // name is not renamed: the menu gets an empty name instead.
                String newName = typed;
                // An item that already has a custom name always gets the typed text as is, even
                // when it equals the stripped name.
                if (!slot.getItem().has(DataComponents.CUSTOM_NAME)
                        && typed.equals(ModHideFeature.getString(slot.getItem().getHoverName()))) {
                    newName = "";
                }
                // The rename packet is sent only when setItemName returns true.
                if (menu.setItemName(newName)) {
                    Minecraft.getInstance().player.connection.send(new ServerboundRenameItemPacket(newName));
                }
            }
            // This cancels even with an empty slot, so vanilla never sends the raw box text while
            // the toggle is on.
            ci.cancel(); // handled here; skip vanilla's raw setItemName/packet
        } catch (Throwable t) {
            // After a failure the call is not cancelled, so vanilla's handler still runs with the
            // raw typed text.
            System.out.println("[AbdiksMod] Mod-hide could not handle the anvil rename: " + t);
        }
    }
}
