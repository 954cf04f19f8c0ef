// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

/** The anvil: a rename box over the anvil menu. */
public class AnvilScreen extends AbstractContainerScreen<AnvilMenu> {
    private EditBox name;

    public AnvilScreen(AnvilMenu menu, Component title) {
        super(menu, title);
    }

    @Override
    protected void init() {
        name = addRenderableWidget(new EditBox(font, width / 2 - 52, height / 2 - 60, 103, 12, Component.literal("Item name")));
        name.setMaxLength(50);
        name.setResponder(this::onNameChanged);
        setInitialFocus(name);
    }

    /** The input slot changed: the rename box shows the item's name. */
    public void slotChanged(AbstractContainerMenu container, int slotIndex, ItemStack itemStack) {
        if (slotIndex != 0 || name == null) return;
        name.setValue(itemStack.isEmpty() ? "" : itemStack.getHoverName().getString());
        name.setEditable(!itemStack.isEmpty());
    }

    /**
     * Passes every edit straight to the menu; the client first checks that the input slot holds an
     * item and also sends a rename packet.
     */
    protected void onNameChanged(String typed) {
        menu.setItemName(typed);
    }
}
