// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/** The tab list. */
public class PlayerTabOverlay {

    /** The entry's tab-list name, or the player's profile name if the server set none. */
    public Component getNameForDisplay(PlayerInfo info) {
        Component name = info.getTabListDisplayName();
        return name != null ? name : Component.literal(info.getProfile().name());
    }
}
