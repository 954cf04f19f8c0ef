/*
 * Builds a fresh variable-range sound event from the id on every call and plays it as a
 * non-positional UI instance; the volume is passed through unchecked.
 */
package com.dordevia.abdiksmod.accessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Plays a non-positional UI sound by id, at pitch 1, through the game's sound manager.
 */
public final class UiSound {
    private UiSound() {}

    public static void play(Identifier id, float volume) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(id), 1.0f, volume));
    }
}
