/*
 * Accessor exposing the boss-bar overlay's events map so mod code can read current boss bars.
 */
package com.dordevia.abdiksmod.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes vanilla's current boss-bar events. */
@Mixin(BossHealthOverlay.class)
public interface BossHealthOverlayAccessor {
    /**
     * Keyed by each bar's UUID.
     */
    @Accessor("events")
    Map<UUID, LerpingBossEvent> abdiksmod$getEvents();
}
