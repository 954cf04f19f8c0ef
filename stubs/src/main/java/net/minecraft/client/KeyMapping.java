// Stand-in for the Minecraft client (host): only what the mod calls, plain bodies.
package net.minecraft.client;

/** A game key; the launcher holds it down with setDown. */
public class KeyMapping {
    private boolean down;

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
