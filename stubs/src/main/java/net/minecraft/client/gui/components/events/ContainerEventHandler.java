// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui.components.events;

import java.util.List;

/** A listener that holds child listeners, one of them focused. */
public interface ContainerEventHandler extends GuiEventListener {

    List<? extends GuiEventListener> children();

    void setFocused(GuiEventListener focused);
}
