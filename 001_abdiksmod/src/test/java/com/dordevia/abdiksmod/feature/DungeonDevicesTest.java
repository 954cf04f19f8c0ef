/*
 * Tests both devices against a fake dungeon that onFloor builds: a local player, a level, a
 * dungeon area row in the tab list and a sidebar line naming the floor. DungeonState then ticks
 * twenty times to take them in. Simon Says is driven by block updates: obsidian turning to sea
 * lantern and back records a step, and a stone button going from unpowered to powered is a press.
 * Boxes are counted from the draws CommandEncoder records when WorldBoxRenderer is flushed. The
 * relic guard is asked directly whether a use of a hand on a block should be blocked.
 */
package com.dordevia.abdiksmod.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.accessor.DungeonState;
import com.dordevia.abdiksmod.feature.relic.RelicGuardFeature;
import com.dordevia.abdiksmod.feature.simonsays.SimonSaysFeature;
import com.mojang.blaze3d.systems.CommandEncoder;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.ScoreHolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** F7/M7 devices: the Simon Says order and the relic cauldron guard. */
class DungeonDevicesTest {
    private final Minecraft mc = Minecraft.getInstance();
    private final PlayerInfo areaRow = new PlayerInfo(UUID.randomUUID(), "!area");

    private void onFloor(String floor) {
        mc.player = new LocalPlayer(mc.getConnection(), "Steve");
        mc.level = new ClientLevel();
        areaRow.setTabListDisplayName(Component.literal("Dungeon: Catacombs"));
        mc.getConnection().tabList.add(areaRow);
        Objective sidebar = new Objective("sidebar");
        mc.level.getScoreboard().setDisplayObjective(DisplaySlot.SIDEBAR, sidebar);
        PlayerTeam team = new PlayerTeam("line");
        // The sidebar text sits in the team prefix of score holder "#1", which has a score on the
        // sidebar objective, so the line reads " The Catacombs (F7)" or "(M7)".
        team.setPlayerPrefix(Component.literal(" The Catacombs (" + floor + ")"));
        mc.level.getScoreboard().addPlayerToTeam("#1", team);
        mc.level.getScoreboard().setScore(ScoreHolder.forNameOnly("#1"), sidebar, 1);
        DungeonState.onServerChange();
        for (int i = 0; i < 20; i++) DungeonState.onTick();
    }

    @AfterEach
    void leave() {
        mc.getConnection().tabList.remove(areaRow);
        // Only the row removal and a server change here; no ticks follow.
        DungeonState.onServerChange();
    }

    /**
     * A press is an update from OFF to ON at the same position.
     */
    private static final BlockState OFF = Blocks.STONE_BUTTON.defaultBlockState();
    private static final BlockState ON = OFF.setValue(ButtonBlock.POWERED, true);

    /**
     * Flashes are at x=111, while the matching buttons sit at x=110 with the same y and z, as the
     * presses below show.
     */
    private static void flash(int y, int z) {
        SimonSaysFeature.onBlockUpdate(new BlockPos(111, y, z), Blocks.OBSIDIAN.defaultBlockState(), Blocks.SEA_LANTERN.defaultBlockState());
        SimonSaysFeature.onBlockUpdate(new BlockPos(111, y, z), Blocks.SEA_LANTERN.defaultBlockState(), Blocks.OBSIDIAN.defaultBlockState());
    }

    /** How many buttons a frame boxes (six quads, 36 indices, each). */
    private static int boxedButtons() {
        // The first flush and takeDrawn discard anything left from earlier, so the count covers
        // only this render.
        WorldBoxRenderer.flush();
        CommandEncoder.takeDrawn();
        SimonSaysFeature.render();
        WorldBoxRenderer.flush();
        // With 36 indices per box, a draw of 108 indices counts as three buttons.
        return CommandEncoder.takeDrawn().stream().mapToInt(d -> d.indexCount() / 36).sum();
    }

    @Test
    void simonSaysBoxesTheFlashedButtonsInOrderAndResetsOnAWrongPress() {
        onFloor("F7");
        SimonSaysFeature.onBlockUpdate(new BlockPos(110, 121, 91), OFF, ON); // start: a fresh sequence
        flash(120, 92);
        flash(123, 95);
        flash(120, 92); // shown again: not a new step
        flash(121, 94);
        // The flashes at z=92, 95, 92 and 94 give three distinct steps, so three boxes.
        assertEquals(3, boxedButtons());

        // The first shown is pressed first: one box fewer; a button out of order clears them.
        SimonSaysFeature.onBlockUpdate(new BlockPos(110, 120, 92), OFF, ON);
        // The button beside the first flash (x=110 next to x=111, y=120, z=92) removes that box.
        assertEquals(2, boxedButtons());
        // z=94 was the third step while z=95 is next, so this press is out of order and clears
        // every box.
        SimonSaysFeature.onBlockUpdate(new BlockPos(110, 121, 94), OFF, ON);
        assertEquals(0, boxedButtons());
    }

    @Test
    void relicGuardBlocksOnlyTheCauldronOfAnotherColour() {
        onFloor("M7");
        mc.player.setPos(54, 7, 45);
        ItemStack relic = new ItemStack(new Item("Skull"));
        // The custom name carries a colour code before the text, as item names in the game do.
        relic.set(DataComponents.CUSTOM_NAME, Component.literal("§cCorrupted Red Relic"));
        mc.player.setItemSlot(EquipmentSlot.MAINHAND, relic);

        // With the red relic in the main hand only the block at (57,7,42) is refused; (51,7,42)
        // and (50,7,42) are allowed.
        assertTrue(RelicGuardFeature.shouldBlock(mc.player, InteractionHand.MAIN_HAND, new BlockPos(57, 7, 42)));
        assertFalse(RelicGuardFeature.shouldBlock(mc.player, InteractionHand.MAIN_HAND, new BlockPos(51, 7, 42)));
        assertFalse(RelicGuardFeature.shouldBlock(mc.player, InteractionHand.MAIN_HAND, new BlockPos(50, 7, 42)));
        // The same target through the empty off hand is allowed, so the guard looks at the hand
        // actually used.
        assertFalse(RelicGuardFeature.shouldBlock(mc.player, InteractionHand.OFF_HAND, new BlockPos(57, 7, 42)));
    }
}
