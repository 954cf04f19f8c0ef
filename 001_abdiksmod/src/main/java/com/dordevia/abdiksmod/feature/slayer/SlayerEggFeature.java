package com.dordevia.abdiksmod.feature.slayer;

import com.dordevia.abdiksmod.accessor.ChatSender;
import com.dordevia.abdiksmod.accessor.LocalIdentity;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.WorldBoxRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/**
 * Tarantula Broodfather slayer helper.
 *
 * Highlights Egg Sacs around their own Broodfather. Three kinds of name-tags are read from nearby entities:
 *
 *   - "<n>s <n>/<n>" marks an egg sac.
 *   - a name containing "Tarantula Broodfather" marks the boss itself.
 *   - "Spawned by: <name>" names whom that boss spawned for.
 *
 * Each sac is assigned to the boss whose tag it sits nearest. "Show only mine" keeps sacs of your boss; "show all"
 * draws each boss's own. When a boss has no sac yet, an optional guess area can be drawn at the learned height.
 */
public final class SlayerEggFeature {

    /**
     * Static helper only; never instantiated.
     */
    private SlayerEggFeature() {}

    /** Egg sac name-tag, e.g. "30s 0/15". */
    private static final Pattern EGG_TAG = Pattern.compile("^[0-9]+s [0-9]+/[0-9]+$");
    private static final String BOSS_TAG = "tarantula broodfather";
    private static final String OWNER_TAG = "spawned by:";

    /** Max squared distance for a "Spawned by:" tag to be read as belonging to a Broodfather. */
    private static final double OWNER_LINK_RADIUS_SQ = 9.0;

    /** Lower bound for a plausible boss-tag-to-sac rise. */
    private static final int MIN_GUESS_HEIGHT = 8;

    /** Upper bound for a plausible boss-tag-to-sac rise; anything outside is never recorded or used. */
    private static final int MAX_GUESS_HEIGHT = 12;

    /** Radius around the player scanned for boss, owner and sac name-tags. */
    private static final double SCAN_RADIUS = 48.0;

    /** Half the edge length of the box drawn around each sac. */
    private static final double BOX_HALF = 0.5;

    private record Boss(Entity tag, String owner) {}

    /**
     * Draws a box on every real egg, paired to its own Broodfather - "my" boss only unless showOthers is set.
     * Colour and depth behaviour follow the egg settings.
     */
    public static void renderBoxes() {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.slayerEggEnabled) return;

        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        if (player == null || client.level == null) return;

        float[] colour = rgb(cfg.slayerEggColorRgb);
        boolean depthTested = !cfg.slayerEggThroughWalls;
        double radiusSq = SCAN_RADIUS * SCAN_RADIUS;

        // One pass: classify every named entity by what its tag says.
        List<Entity> sacs = new ArrayList<>();
        List<Entity> bossTags = new ArrayList<>();
        List<Entity> ownerTags = new ArrayList<>();
        for (Entity entity : client.level.entitiesForRendering()) {
            if (!entity.hasCustomName()) continue;
            if (entity.distanceToSqr(player) > radiusSq) continue;

            String plain = ChatSender.stripFormatting(entity.getName().getString()).trim();
            String lower = plain.toLowerCase(Locale.ROOT);
            // The egg pattern is anchored and tested on the case-preserved text, while the boss
            // and owner checks use the lower-cased copy. Each entity lands in at most one list,
            // and the egg test wins.
            if (EGG_TAG.matcher(plain).matches()) {
                sacs.add(entity);
            } else if (lower.contains(BOSS_TAG)) {
                bossTags.add(entity);
            } else if (lower.startsWith(OWNER_TAG)) {
                ownerTags.add(entity);
            }
        }

        String selfName = LocalIdentity.name();

        // Resolve each Broodfather tag to its spawner, and keep only the bosses we should show.
        List<Boss> shown = new ArrayList<>();
        for (Entity tag : bossTags) {
            String owner = ownerOf(tag, ownerTags);
            // With showOthers off, a boss whose owner could not be read still passes, because
            // isSelf treats an unknown owner as yours.
            if (!cfg.slayerEggShowOthers && !isSelf(owner, selfName)) continue;
            shown.add(new Boss(tag, owner));
        }
        // With no boss shown there is nothing to pair sacs to, so nothing is drawn.
        if (shown.isEmpty()) return;

        // Group each sac under the shown boss whose tag it sits nearest.
        Map<Boss, List<Entity>> sacsByBoss = new HashMap<>();
        for (Entity sac : sacs) {
            // Nearness is measured among shown bosses only, so a sac is never paired with a
            // filtered-out boss.
            Boss owner = nearestBoss(sac, shown);
            if (owner == null) continue;
            sacsByBoss.computeIfAbsent(owner, key -> new ArrayList<>()).add(sac);
        }

        for (Boss boss : shown) {
            List<Entity> own = sacsByBoss.get(boss);
            if (own == null || own.isEmpty()) {
                // No real egg found for this boss yet: optionally draw the guess area instead.
                if (cfg.slayerEggGuessEnabled) {
                    drawGuessBox(cfg, boss.tag(), colour, depthTested);
                }
                continue;
            }
            for (Entity sac : own) {
                WorldBoxRenderer.drawBox(sac.getX() - BOX_HALF, sac.getY() - BOX_HALF, sac.getZ() - BOX_HALF,
                        sac.getX() + BOX_HALF, sac.getY() + BOX_HALF, sac.getZ() + BOX_HALF,
                        colour[0], colour[1], colour[2], 1.0f, depthTested); // fully solid
            }
            // Calibration runs only when this boss has at least one real sac, which keeps the
            // division in calibrate off an empty list.
            calibrate(cfg, boss.tag(), own);
        }
    }

    /** The name from the "Spawned by: <name>" tag nearest a Broodfather's tag, if it is within linking range. */
    private static String ownerOf(Entity bossTag, List<Entity> ownerTags) {
        Entity best = null;
        // Starting at the link radius means only owner tags within 3 blocks (3² = 9) qualify. At
        // an equal distance the later candidate replaces the earlier.
        double bestSq = OWNER_LINK_RADIUS_SQ;
        for (Entity candidate : ownerTags) {
            double distSq = candidate.distanceToSqr(bossTag);
            if (distSq > bestSq) continue;
            best = candidate;
            bestSq = distSq;
        }
        if (best == null) return null;
        String plain = ChatSender.stripFormatting(best.getName().getString()).trim();
        int colon = plain.indexOf(':');
        // "Spawned by: Name" yields "Name". A tag with no colon yields null, which counts as an
        // unknown owner.
        return colon < 0 ? null : plain.substring(colon + 1).trim();
    }

    /**
     * Whether an owner name is yours. An unknown owner or unknown own identity counts as yours; otherwise the names
     * must match ignoring case.
     */
    private static boolean isSelf(String owner, String selfName) {
        // An unknown owner or own name means yours, so missing data never hides a boss.
        if (owner == null || owner.isBlank()) return true;
        if (selfName == null || selfName.isBlank()) return true;
        return owner.equalsIgnoreCase(selfName);
    }

    /** The Broodfather whose name tag a sac sits nearest, or null if there is none at all. */
    private static Boss nearestBoss(Entity sac, List<Boss> bosses) {
        Boss best = null;
        // There is no distance cap, so every sac gets a boss whenever the list is non-empty. On
        // ties the first boss in the list is kept.
        double bestSq = Double.MAX_VALUE;
        for (Boss boss : bosses) {
            double distSq = boss.tag().distanceToSqr(sac);
            if (distSq < bestSq) {
                best = boss;
                bestSq = distSq;
            }
        }
        return best;
    }

    /**
     * Draws translucent guess plates within the configured radius around the Broodfather's tag. For every column the
     * highest open block between the boss's feet and the guessed egg height is found (openHeightAt); neighbouring
     * columns of equal height are merged into rectangles so open ground collapses into few boxes.
     */
    private static void drawGuessBox(AbdiksConfig cfg, Entity bossTag, float[] colour, boolean depthTested) {
        Minecraft client = Minecraft.getInstance();
        double radius = cfg.slayerEggGuessRadius;
        // Clamps the configured height to 8..12. For example, 20 becomes 12 and 3 becomes 8.
        int height = Math.max(MIN_GUESS_HEIGHT, Math.min(MAX_GUESS_HEIGHT, cfg.slayerEggGuessHeight));
        int targetY = (int) Math.floor(bossTag.getY() + height);
        // Bounds are inclusive block coordinates. For example, tag x = 10.5 with radius 3 gives
        // minX 7, maxX 13 and width 7.
        int minX = (int) Math.floor(bossTag.getX() - radius);
        int maxX = (int) Math.floor(bossTag.getX() + radius);
        int minZ = (int) Math.floor(bossTag.getZ() - radius);
        int maxZ = (int) Math.floor(bossTag.getZ() + radius);
        int width = maxX - minX + 1;
        int depth = maxZ - minZ + 1;
        // A negative radius makes the range empty, so nothing is probed.
        if (width <= 0 || depth <= 0) return;

        // Columns are probed upward from the block the boss tag stands in.
        int bossY = (int) Math.floor(bossTag.getY());
        int[][] heights = new int[width][depth];
        for (int ix = 0; ix < width; ix++) {
            for (int iz = 0; iz < depth; iz++) {
                heights[ix][iz] = openHeightAt(client, minX + ix, minZ + iz, bossY, targetY);
            }
        }

        boolean[][] used = new boolean[width][depth];
        for (int ix = 0; ix < width; ix++) {
            for (int iz = 0; iz < depth; iz++) {
                if (used[ix][iz]) continue;
                int h = heights[ix][iz];
                // bossY - 1 is openHeightAt's marker for a column that is solid at the boss's
                // level.
                if (h < bossY) continue; // column is blocked right at the boss's level
                // Greedy merge: first stretch along x over equal, unused heights, then grow along
                // z while the whole x strip still matches.
                int runX = ix;
                while (runX + 1 < width
                        && !used[runX + 1][iz] && heights[runX + 1][iz] == h) {
                    runX++;
                }
                int runZ = iz;
                grow:
                while (runZ + 1 < depth) {
                    for (int cx = ix; cx <= runX; cx++) {
                        if (used[cx][runZ + 1] || heights[cx][runZ + 1] != h) break grow;
                    }
                    runZ++;
                }
                // Marking the rectangle used keeps later cells from starting or joining an
                // overlapping box.
                for (int cx = ix; cx <= runX; cx++) {
                    for (int cz = iz; cz <= runZ; cz++) {
                        used[cx][cz] = true;
                    }
                }
                // Translucent one-block-high plate covering the merged rectangle.
                WorldBoxRenderer.drawBox(minX + ix, h, minZ + iz, minX + runX + 1, h + 1.0, minZ + runZ + 1,
                        colour[0], colour[1], colour[2], 0.45F, depthTested);
            }
        }
    }

    /**
     * The highest y (up to targetY) such that every block of the column from bossY..y is open, or bossY - 1 if the
     * block at bossY is already solid.
     */
    private static int openHeightAt(Minecraft client, int x, int z, int bossY, int targetY) {
        int highestFree = bossY - 1;
        for (int y = bossY; y <= targetY; y++) {
            BlockPos pos = new BlockPos(x, y, z);
            // Only blocks that block motion end the run, so grass, air and similar blocks count as
            // open.
            if (client.level.getBlockState(pos).blocksMotion()) break; // a solid block ends the open run
            highestFree = y;
        }
        return highestFree;
    }

    /**
     * Learns the average gap between a Broodfather's tag and its eggs and saves it as the guess height. A reading
     * outside the plausible range is ignored.
     */
    private static void calibrate(AbdiksConfig cfg, Entity bossTag, List<Entity> sacs) {
        double total = 0;
        for (Entity sac : sacs) {
            total += sac.getY() - bossTag.getY();
        }
        // Rounded mean gap. For example, gaps of 9.6 and 10.2 average 9.9, which is saved as 10.
        int measured = (int) Math.round(total / sacs.size());
        if (measured < MIN_GUESS_HEIGHT || measured > MAX_GUESS_HEIGHT) return;
        // Skipping unchanged values avoids saving the config on every frame.
        if (measured == cfg.slayerEggGuessHeight) return; // nothing to learn or save

        cfg.slayerEggGuessHeight = measured;
        cfg.save();
        System.out.println("[AbdiksMod] Slayer egg guess height calibrated to " + measured
                + " blocks above the boss tag");
    }

    /**
     * Reads packed 0xRRGGBB, and any higher bits are ignored. For example, 0xFF8000 gives 1.0,
     * about 0.502 and 0.0.
     */
    private static float[] rgb(int packed) {
        return new float[]{
                ((packed >> 16) & 0xFF) / 255.0f,
                ((packed >> 8) & 0xFF) / 255.0f,
                (packed & 0xFF) / 255.0f};
    }
}
