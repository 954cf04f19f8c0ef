// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The boss bars on the HUD, keyed by bar id, in the order they arrived. */
public class BossHealthOverlay {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    /** The live map: a bar put here is shown, a bar removed is gone. */
    public Map<UUID, LerpingBossEvent> events() {
        return events;
    }
}
