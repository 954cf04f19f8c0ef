/*
 * Registers the ding's sound event under its id, then plays it as a UI sound through UiSound at
 * the configured volume.
 */
package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.accessor.UiSound;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * The mod's ding ({@code abdiksmod:ding}, listed in the jar's sounds.json), played for DMs, boss
 * phases and score milestones at {@code dingVolume}. Callers do their own gating.
 */
public final class DingSoundFeature {
    public static final Identifier DING_ID = Identifier.fromNamespaceAndPath("abdiksmod", "ding");

    private DingSoundFeature() {}

    public static void register() {
        // Run once during start-up; the registry does not accept the same id twice.
        Registry.register(BuiltInRegistries.SOUND_EVENT, DING_ID, SoundEvent.createVariableRangeEvent(DING_ID));
    }

    /** Safe from any thread: the sound is played on the client thread. */
    public static void playDing() {
        // The volume is read when the task runs, so a change to dingVolume applies from the next
        // ding on.
        Minecraft.getInstance().execute(() -> UiSound.play(DING_ID, AbdiksConfig.get().dingVolume));
    }
}
