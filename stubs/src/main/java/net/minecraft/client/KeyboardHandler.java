// Stand-in for the Minecraft client (host): only what the mod calls, plain bodies.
package net.minecraft.client;

/** Keeps the clipboard text in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        this.clipboard = text;
    }
}
