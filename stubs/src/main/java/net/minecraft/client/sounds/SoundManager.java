// Stand-in for the Minecraft client (host): only what the mod calls, plain bodies.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing: records every sound started, for the launcher to print. */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public synchronized void play(SoundInstance sound) {
        played.add(sound);
    }

    /** Launcher side: the sounds played since the last call, oldest first. */
    public synchronized List<SoundInstance> takePlayed() {
        List<SoundInstance> out = new ArrayList<>(played);
        played.clear();
        return out;
    }
}
