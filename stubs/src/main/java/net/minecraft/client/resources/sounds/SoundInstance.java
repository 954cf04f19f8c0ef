// Stand-in for the Minecraft client (host): only what the mod calls, plain bodies.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
