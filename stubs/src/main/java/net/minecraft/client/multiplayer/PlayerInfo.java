// Stand-in for the Minecraft client (host): only what the mod calls, plain bodies.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** One tab-list entry: the player's profile and the name the tab list shows (null = profile name). */
public class PlayerInfo {
    private final Profile profile;
    private Component tabListDisplayName;

    public PlayerInfo(UUID id, String name) {
        this.profile = new Profile(id, name);
    }

    public Profile getProfile() {
        return profile;
    }

    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    public void setTabListDisplayName(Component tabListDisplayName) {
        this.tabListDisplayName = tabListDisplayName;
    }

    /** The account behind the entry. */
    public record Profile(UUID id, String name) {
    }
}
