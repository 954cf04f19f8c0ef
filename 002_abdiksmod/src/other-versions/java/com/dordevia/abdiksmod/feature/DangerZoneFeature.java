package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.accessor.TitleFlash;
import com.dordevia.abdiksmod.accessor.UiSound;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;

/** Danger-zone logic — alerts the player when they enter or leave a
 *  configured box-shaped region, plays a sound, and optionally draws
 *  the zone outlines. */
public class DangerZoneFeature {

    private static final Identifier ALERT_SOUND_ID =
            Identifier.fromNamespaceAndPath("minecraft", "block.note_block.bass");

    /** Set of zone-names the player occupied on the previous tick.
     *  Kept as plain strings so we never store a stale zone reference
     *  across config reloads. */
    private static final Set<String> insideLastTick = new HashSet<>();

    /** Per-tick entry/leave detection + alert. */
    public static void tick() {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.dangerZoneEnabled) return;
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        if (player == null) return;

        double x = player.getX(), y = player.getY(), z = player.getZ();

        Set<String> insideNow = new HashSet<>();
        for (DangerZone zone : cfg.dangerZones) {
            // Names are the state key: unnamed zones are skipped, and zones sharing a name share
            // one inside flag.
            if (zone.name == null || !zone.enabled || !zone.matchesCurrentLocation()) continue;
            boolean inside = zone.contains(x, y, z);
            if (inside) insideNow.add(zone.name);

            // Entry edge — covers both "just walked in" and "spawned
            // inside the zone" cases.
            boolean wasInside = insideLastTick.contains(zone.name);
            if (inside && !wasInside) {
                alert(client, zone.enterTitle());
            } else if (!inside && wasInside) {
                // Leaving alerts only when the zone gives a leave title.
                String leave = zone.leaveTitle();
                if (leave != null) alert(client, leave);
            }
        }
        // Replaced only after all zones are checked. A zone that is disabled, moved off location
        // or removed drops out without a leave alert. While the feature is off this set keeps its
        // last contents.
        insideLastTick.clear();
        insideLastTick.addAll(insideNow);
    }

    private static void alert(Minecraft client, String titleText) {
        AbdiksConfig cfg = AbdiksConfig.get();
        // A blank title skips the sound too.
        if (titleText == null || titleText.isBlank()) return;

        // Shared TitleFlash layer: fade in / hold / fade out ticks.
        TitleFlash.show(titleText, 2, 30, 6);
        if (cfg.dangerZoneSoundEnabled) {
            UiSound.play(ALERT_SOUND_ID, cfg.dangerZoneVolume);
        }
    }

    /** Render red box outlines for the danger zones relevant to the player.
     *  Self-contained — reads its own config + state. Which boxes draw is
     *  driven by the in-zone flags set last tick in {@link #tick()}: a zone
     *  the player is inside always draws; the others draw only when
     *  "show all" is enabled. */
    public static void renderOutlines() {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.dangerZoneEnabled || !cfg.dangerZoneShowOutline) return;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;

        for (DangerZone zone : cfg.dangerZones) {
            if (zone.name == null || !zone.enabled || !zone.matchesCurrentLocation()) continue;
            // Reads last tick's state, so the outline can lag movement by one tick.
            boolean playerInside = insideLastTick.contains(zone.name);
            if (!playerInside && !cfg.dangerZoneShowAll) continue;

            WorldBoxRenderer.drawBox(zone.minX, zone.minY, zone.minZ,
                    zone.maxX, zone.maxY, zone.maxZ,
                    1.0f, 0.15f, 0.15f, 0.9f);
        }
    }
}
