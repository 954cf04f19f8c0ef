// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;

public class BuiltInRegistries {
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>();
}
