// Stand-in for the Minecraft client (host): only what the mod calls, plain bodies.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** A non-positional sound: which event, at what volume and pitch. */
public record SimpleSoundInstance(SoundEvent event, float volume, float pitch) implements SoundInstance {
    /** Note the order: pitch before volume. */
    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event, volume, pitch);
    }

    @Override
    public String toString() {
        return event.location() + " volume " + volume + " pitch " + pitch;
    }
}
