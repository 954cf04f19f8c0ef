// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The sign editor: the sign's text lines, written back when the screen closes. */
public abstract class AbstractSignEditScreen extends Screen {
    private final String[] messages;

    public AbstractSignEditScreen(String[] messages) {
        super(Component.literal("Edit Sign Message"));
        this.messages = messages;
    }

    /**
     * Sends nothing; the client sends the edited lines to the server here.
     */
    @Override
    public void removed() {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
