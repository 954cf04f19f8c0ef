// Stand-in for the Minecraft client (host): only what the mod calls, plain bodies.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyUse = new KeyMapping();
}
