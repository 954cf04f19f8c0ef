/*
 * Decides whether a click on a block should be stopped. It blocks only on floor M7 inside the boss
 * room, only at one of five fixed cauldron positions, and only when the held item's name is a
 * relic of a different colour than that cauldron.
 */
package com.dordevia.abdiksmod.feature.relic;

import com.dordevia.abdiksmod.accessor.ChatSender;
import com.dordevia.abdiksmod.accessor.DungeonState;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;

/**
 * M7: stops a relic being dropped in a cauldron of another colour. The five relic cauldrons of
 * the final phase sit at fixed positions.
 */
public final class RelicGuardFeature {

    private RelicGuardFeature() {}

    /**
     * Exact block positions; a click anywhere else is never blocked.
     */
    private static final Map<BlockPos, String> CAULDRONS = Map.of(
            new BlockPos(51, 7, 42), "red",
            new BlockPos(57, 7, 42), "orange",
            new BlockPos(49, 7, 44), "green",
            new BlockPos(59, 7, 44), "blue",
            new BlockPos(54, 7, 41), "purple");

    private static final Pattern RELIC = Pattern.compile("\\b(Red|Orange|Green|Blue|Purple) Relic\\b", Pattern.CASE_INSENSITIVE);

    /** True when the held item is a relic and the clicked block is the cauldron of another colour. */
    public static boolean shouldBlock(LocalPlayer player, InteractionHand hand, BlockPos clickedPos) {
        if (!"M7".equals(DungeonState.currentFloor()) || !DungeonState.isInBossRoom()) return false;
        String cauldron = CAULDRONS.get(clickedPos);
        if (cauldron == null) return false;
        // Formatting codes are stripped so the pattern sees plain text. "Red Relic" on the orange
        // cauldron gives red against orange and returns true, while an item with no relic name
        // returns false.
        String name = ChatSender.stripFormatting(player.getItemInHand(hand).getHoverName().getString());
        Matcher m = RELIC.matcher(name);
        return m.find() && !m.group(1).equalsIgnoreCase(cauldron);
    }
}
