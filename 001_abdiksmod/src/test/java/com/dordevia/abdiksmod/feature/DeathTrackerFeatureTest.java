/*
 * Tests that death lines in chat are counted per player while in a dungeon, announced to party
 * chat and shown as a title, and that they are ignored outside one. Setup puts a dungeon area row
 * in the tab list and runs DungeonState through a server change and twenty ticks so it reflects
 * that row. It then resets the tracker and drains sent commands. Teardown removes the row and
 * ticks again so later tests start outside a dungeon.
 */
package com.dordevia.abdiksmod.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.accessor.DungeonState;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeathTrackerFeatureTest {
    private final Minecraft mc = Minecraft.getInstance();
    private final PlayerInfo areaRow = new PlayerInfo(UUID.randomUUID(), "!area");

    private void tickDungeonState() {
        DungeonState.onServerChange();
        // A server change followed by twenty ticks, so DungeonState is reevaluated from the
        // current tab list before anything is asserted.
        for (int i = 0; i < 20; i++) DungeonState.onTick();
    }

    @BeforeEach
    void inADungeon() {
        AbdiksConfig.get().deathCounterEnabled = true;
        mc.player = new LocalPlayer(mc.getConnection(), "Steve");
        areaRow.setTabListDisplayName(Component.literal("Dungeon: Catacombs"));
        mc.getConnection().tabList.add(areaRow);
        tickDungeonState();
        DeathTrackerFeature.onServerChange();
        // Drops anything sent during setup, so the assertions see only this test's commands.
        mc.getConnection().takeSent();
    }

    @AfterEach
    void leave() {
        mc.getConnection().tabList.remove(areaRow);
        tickDungeonState();
    }

    @Test
    void countsDeathsPerPlayerAndTellsTheParty() {
        DeathTrackerFeature.onChatMessage("☠ Joe was killed by Zombie and became a ghost.");
        DeathTrackerFeature.onChatMessage("Joe: not a death line");
        DeathTrackerFeature.onChatMessage("☠ Joe burned to death and became a ghost.");
        DeathTrackerFeature.onChatMessage("☠ You fell to your death and became a ghost.");
        // The line without the death wording sends nothing. "You" is reported under the local
        // user's name. The total runs 1, 2, 3 across all players, while each player's own count
        // starts at 1.
        assertEquals(List.of(
                "/pc Joe died 1 time. Total deaths: 1.",
                "/pc Joe died 2 times. Total deaths: 2.",
                "/pc " + mc.getUser().getName() + " died 1 time. Total deaths: 3."), mc.getConnection().takeSent());
        assertEquals(Map.of("Joe", 2, mc.getUser().getName(), 1), DeathTrackerFeature.getDeathsByPlayer());
        // The title for the latest death names the local user.
        assertEquals(mc.getUser().getName() + " Died", mc.gui.hud.title().getString());
    }

    @Test
    void nothingCountsOutsideADungeon() {
        mc.getConnection().tabList.remove(areaRow);
        tickDungeonState();
        DeathTrackerFeature.onChatMessage("☠ Joe died and became a ghost.");
        assertTrue(mc.getConnection().takeSent().isEmpty());
        // After leaving, a death line sends nothing and the total stays 0.
        assertEquals(0, DeathTrackerFeature.getTotalDeaths());
    }
}
