// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.scores;

public class Objective {
    private final String name;

    public Objective(String name) {
        this.name = name;
    }
}
