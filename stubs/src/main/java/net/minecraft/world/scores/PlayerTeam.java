// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public class PlayerTeam {
    private final String name;
    private Component playerPrefix = Component.empty();
    private final Component playerSuffix = Component.empty();

    public PlayerTeam(String name) {
        this.name = name;
    }

    public Component getPlayerPrefix() {
        return playerPrefix;
    }

    public void setPlayerPrefix(Component prefix) {
        // Unlike the game's team, the scoreboard is not told of the change.
        this.playerPrefix = prefix == null ? Component.empty() : prefix;
    }

    public Component getPlayerSuffix() {
        return playerSuffix;
    }
}
