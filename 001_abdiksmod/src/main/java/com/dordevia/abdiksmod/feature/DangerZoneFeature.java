/*
 * Each tick, tests the player's position against every enabled, named zone that matches the
 * current location. Entering a zone flashes "Out Of Bounds" and leaving it flashes "Back In
 * Bounds", with an optional bass note. The set of zones the player was inside is shared with
 * renderOutlines, which draws red boxes around those zones, or around all matching zones when
 * show-all is on.
 */
package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.accessor.TitleFlash;
import com.dordevia.abdiksmod.accessor.UiSound;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;

public class DangerZoneFeature {
    private static final Identifier ALERT_SOUND_ID = Identifier.fromNamespaceAndPath("minecraft", "block.note_block.bass");
    /**
     * Holds zone names rather than zone objects, so zones with the same name share one inside
     * state.
     */
    private static final Set<String> insideLastTick = new HashSet<>();

    public static void tick() {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.dangerZoneEnabled) return;

        Minecraft client = Minecraft.getInstance();
        LocalPlayer clientPlayer = client.player;
        if (clientPlayer == null) return;

        double px = clientPlayer.getX();
        double py = clientPlayer.getY();
        double pz = clientPlayer.getZ();

        Set<String> insideNow = new HashSet<>();
        for (DangerZone zone : cfg.dangerZones) {
            // A zone without a name is skipped because the name is its tracking key.
            if (zone.name == null || !zone.enabled) continue;
            if (!zone.matchesCurrentLocation()) continue;

            boolean inside = zone.contains(px, py, pz);
            if (inside) insideNow.add(zone.name);

            // A zone that stops matching the location is skipped above, so its name leaves the set
            // with no "Back In Bounds" alert.
            boolean wasInside = insideLastTick.contains(zone.name);
            if (inside && !wasInside) {
                alert(client, "Out Of Bounds");
            } else if (!inside && wasInside) {
                alert(client, "Back In Bounds");
            }
        }

        insideLastTick.clear();
        insideLastTick.addAll(insideNow);
    }

    private static void alert(Minecraft client, String titleText) {
        AbdiksConfig cfg = AbdiksConfig.get();
        TitleFlash.show(titleText, 2, 30, 6);
        if (cfg.dangerZoneSoundEnabled) {
            UiSound.play(ALERT_SOUND_ID, cfg.dangerZoneVolume);
        }
    }

    public static void renderOutlines() {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.dangerZoneEnabled || !cfg.dangerZoneShowOutline) return;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;

        for (DangerZone zone : cfg.dangerZones) {
            if (zone.name == null || !zone.enabled) continue;
            if (!zone.matchesCurrentLocation()) continue;
            // Uses the state from the last tick instead of testing the position again, so the
            // outline follows the tick's view of the player.
            boolean playerInside = insideLastTick.contains(zone.name);
            if (!playerInside && !cfg.dangerZoneShowAll) continue;
            // Red outline around the zone bounds.
            WorldBoxRenderer.drawBox(zone.minX, zone.minY, zone.minZ, zone.maxX, zone.maxY, zone.maxZ,
                    1.0f, 0.15f, 0.15f, 0.9f);
        }
    }
}
