// Stand-in for the Minecraft client (host): only what the mod calls, plain bodies.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyUse = new KeyMapping();
    public final KeyMapping keyUp = new KeyMapping();

    /** Chunks seen around the player. */
    public int getEffectiveRenderDistance() {
        // Always 12 in this stub; the game uses the render-distance option, capped by the server's
        // view distance.
        return 12;
    }
}
