package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.accessor.AbmChat;
import com.dordevia.abdiksmod.accessor.TitleFlash;
import com.dordevia.abdiksmod.accessor.UiSound;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;

/**
 * Item/drop tracker — proximity-alerts when a stand nearby has a property matching the watchlist.
 *
 * <p>Two match paths, both compared case-insensitively against {@link AbdiksConfig#dropTrackerWatchlist}:
 * <ol>
 *   <li>Stand's <i>display name</i> contains a watchlist substring (e.g. a name plate reading
 *       "Atrocity Drop").</li>
 *   <li>Any armor/held item on a stand whose name contains a watchlist substring
 *       (e.g. a stand wearing a chestplate called "Atrocity Drop").</li>
 * </ol>
 *
 * <p>Scans all dungeon {@link ArmorStand}s every 10 ticks. When one matches, players get a
 * title flash, a chat message and a sound. The matching stand itself gets a persistent
 * {@link WorldBoxRenderer} box in {@link #renderBoxes()} so it's easy to spot in 3D.
 *
 * <p>{@link #alertedEntityIds} prevents re-firing for the same stand. {@link #onServerChange}
 * clears it.
 */
public final class DropTrackerFeature {

    private DropTrackerFeature() {}

    private static final Identifier ALERT_SOUND_ID =
            Identifier.fromNamespaceAndPath("minecraft", "entity.player.levelup");

    /**
     * Scans run every 10th tick, twice a second at 20 ticks per second.
     */
    private static final int   SCAN_INTERVAL_TICKS = 10;
    /** 40 block radius, only for stands. */
    private static final double SCAN_RADIUS         = 40.0;

    /**
     * Counts ticks since the last scan; it only advances while enabled, with a non-empty
     * watchlist, inside a dungeon.
     */
    private static int tickCounter = 0;

    /** Entity IDs that have already alerted — avoids re-firing while the stand is still in range. */
    private static final Set<Integer> alertedEntityIds = new HashSet<>();

    public static void onTick() {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.dropTrackerEnabled) return;
        if (cfg.dropTrackerWatchlist.isEmpty()) return;

        if (!DeathTrackerFeature.isInDungeon()) return;

        // Pre-increment means the scan runs when the counter reaches 10, then restarts from zero.
        if (++tickCounter < SCAN_INTERVAL_TICKS) return;
        tickCounter = 0;

        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        ClientLevel level = client.level;
        if (player == null || level == null) return;

        // Squared distances avoid a square root: 40 blocks compares against 1600.
        double radiusSq = SCAN_RADIUS * SCAN_RADIUS;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof ArmorStand stand)) continue;
            // Checked before matching so an alerted stand costs no string work on later scans.
            if (alertedEntityIds.contains(stand.getId())) continue;              // already alerted
            if (stand.distanceToSqr(player) > radiusSq) continue;               // too far

            // Display-name match first.
            String matched = matchedWatchedName(stand, cfg.dropTrackerWatchlist);
            // Fallback: item-on-stand match (named armor/held item on the stand).
            if (matched == null) matched = matchedWatchedItem(stand, cfg.dropTrackerWatchlist);
            if (matched == null) continue;

            // Entries leave the set only in onServerChange, so each stand alerts at most once and
            // keeps its box.
            alertedEntityIds.add(stand.getId());
            alert(client, matched);
        }
    }

    /** Returns the stand's display name if it contains a watchlist substring, else null. */
    private static String matchedWatchedName(ArmorStand stand, List<String> watchlist) {
        // Without a custom name, getName falls back to the entity type's name, which could match a
        // watchlist entry.
        if (!stand.hasCustomName()) return null;
        String displayName = stand.getName().getString();
        if (displayName.isBlank()) return null;
        String lowerName = displayName.toLowerCase();
        for (String watched : watchlist) {
            // Blank entries are skipped because contains of an empty string is always true and
            // would match every stand.
            if (watched == null || watched.isBlank()) continue;
            if (lowerName.contains(watched.toLowerCase())) return displayName;
        }
        return null;
    }

    /** Returns the display name of the first equipped/held item on {@code stand} matching the
     * watchlist, or null. */
    private static String matchedWatchedItem(LivingEntity stand, List<String> watchlist) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            EquipmentSlot.Type type = slot.getType();
            // Only the two hand slots and four humanoid armor slots count; the first match in enum
            // order wins.
            if (type != EquipmentSlot.Type.HUMANOID_ARMOR && type != EquipmentSlot.Type.HAND) continue;
            ItemStack stack = stand.getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            String itemName = stack.getHoverName().getString();
            String lowerName = itemName.toLowerCase();
            for (String watched : watchlist) {
                if (watched == null || watched.isBlank()) continue;
                if (lowerName.contains(watched.toLowerCase())) return itemName;
            }
        }
        return null;
    }

    private static void alert(Minecraft client, String itemName) {
        // Title flash - stays on screen for a while then fades.
        TitleFlash.show("Drop Nearby!", itemName, 2, 60, 10);
        // Chat message - permanent record in chat log.
        AbmChat.info("Drop Tracker", itemName + " nearby - go pick it up!");
        // Sound - gives audio cue without requiring them to look at the screen.
        UiSound.play(ALERT_SOUND_ID, 1.0f);
    }

    // -----------------------------------------------------------------------
    // 3D box render - persistent gold outline on each alerted stand.
    // -----------------------------------------------------------------------

    /**
     * Draws a gold box around every stand that has already alerted.
     */
    public static void renderBoxes() {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.dropTrackerEnabled) return;
        if (alertedEntityIds.isEmpty()) return;
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;

        // Alerted stands no longer in the render list are not drawn, but their IDs stay in the
        // set.
        for (Entity entity : client.level.entitiesForRendering()) {
            if (!(entity instanceof ArmorStand stand)) continue;
            if (!alertedEntityIds.contains(stand.getId())) continue;

            double x = stand.getX(), y = stand.getY(), z = stand.getZ();
            // Box is 1.6 blocks wide around the stand's position and 2.4 tall, from 0.2 below its
            // feet to 2.2 above.
            WorldBoxRenderer.drawBox(x - 0.8, y - 0.2, z - 0.8,
                    x + 0.8, y + 2.2, z + 0.8,
                    1.0f, 0.85f, 0.1f, 0.9f);
        }
    }

    /** Clears the alert set and resets the scan counter. */
    public static void onServerChange() {
        // IDs from the old server must not suppress alerts or draw boxes on unrelated stands in
        // the new one.
        alertedEntityIds.clear();
        tickCounter = 0;
    }
}
