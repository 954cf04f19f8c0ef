// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** One boss bar shown on the HUD: its name and progress 0..1. */
public class LerpingBossEvent {
    private final UUID id;
    private Component name;
    private float progress;

    public LerpingBossEvent(UUID id, Component name, float progress) {
        this.id = id;
        this.name = name;
        this.progress = progress;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    /**
     * Returns the set value at once; the client eases toward it over time.
     */
    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
