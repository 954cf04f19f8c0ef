// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.dordevia.abdiksmod.mixin.BossHealthOverlayAccessor;

/** The boss bars on the HUD, keyed by bar id, in the order they arrived. */
public class BossHealthOverlay implements BossHealthOverlayAccessor {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    /** The live map: a bar put here is shown, a bar removed is gone. */
    public Map<UUID, LerpingBossEvent> events() {
        return events;
    }

    @Override
    public Map<UUID, LerpingBossEvent> abdiksmod$getEvents() {
        return events;
    }
}
