/*
 * Tests that a player on the ignore list in the same party is kicked while the local player leads
 * it, and otherwise makes the local player leave it. With auto-leave off it only posts a warning.
 * The chat lines caused by those actions are hidden. It also tests that /ignore add and remove
 * commands keep the configured list in step. Each test starts from "not in a party" with Bob
 * ignored. The guard's commands reach the connection later through the client task queue, so
 * awaitSent keeps running tasks until something is sent.
 */
package com.dordevia.abdiksmod.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PartyIgnoreGuardFeatureTest {
    private static final String BAR = "-----------------------------------------------------";
    private final Minecraft mc = Minecraft.getInstance();
    private final AbdiksConfig cfg = AbdiksConfig.get();

    @BeforeEach
    void setUp() {
        cfg.partyIgnoreGuardEnabled = true;
        cfg.partyIgnoreGuardAutoLeaveEnabled = true;
        // A mutable ArrayList, since outgoing ignore commands must be able to change this list in
        // place.
        cfg.ignoredPlayers = new ArrayList<>(List.of("Bob"));
        // Starts every test with no party, so leader state from an earlier test is cleared.
        chat("You are not currently in a party.");
        mc.getConnection().takeSent();
    }

    /** What ChatHighlightMixin does with a chat line; true when the line is hidden. */
    private static boolean chat(String plain) {
        PartyIgnoreGuardFeature.onChatMessage(plain);
        return PartyIgnoreGuardFeature.shouldSuppressLine(plain);
    }

    /** The guard spaces its commands out, so a command may come a moment later on the client thread. */
    private List<String> awaitSent() throws InterruptedException {
        List<String> sent = new ArrayList<>();
        // Up to 150 rounds with 10 ms sleeps, about 1.5 s, stopping once anything arrives; an
        // empty result means nothing came in that window.
        for (int i = 0; i < 150 && sent.isEmpty(); i++) {
            // Runs queued client-thread work, where the guard's delayed commands are sent.
            mc.runTasks();
            sent.addAll(mc.getConnection().takeSent());
            if (sent.isEmpty()) Thread.sleep(10);
        }
        return sent;
    }

    @Test
    void kicksAnIgnoredPlayerWhileLeaderAndHidesTheKickLine() throws InterruptedException {
        // Someone else joining your party makes you its leader, and the join line itself is not
        // hidden.
        assertFalse(chat("[MVP+] Alice joined the party."));
        assertTrue(PartyIgnoreGuardFeature.isSelfPartyLeader());
        // Bob's join arrives framed by separator bars. The guard still finds the name and, as
        // leader, sends one kick.
        assertFalse(chat(BAR + "\n[VIP] Bob joined the party.\n" + BAR));
        assertEquals(List.of("/party kick Bob"), awaitSent());
        // Only the framed removal line that follows the kick is hidden; the same text without the
        // bars stays visible.
        assertTrue(chat(BAR + "\n[VIP] Bob has been removed from the party.\n" + BAR));
        assertFalse(chat("[VIP] Bob has been removed from the party."));
    }

    @Test
    void leavesWhenNotLeaderAndOnlyWarnsWithAutoLeaveOff() throws InterruptedException {
        cfg.partyIgnoreGuardAutoLeaveEnabled = false;
        // With auto-leave off, joining an ignored player's party sends nothing and only posts a
        // warning to chat.
        chat("You have joined [MVP+] Bob's party!");
        assertTrue(awaitSent().isEmpty());
        assertTrue(mc.gui.hud.getChat().recent().stream()
                .anyMatch(c -> c.getString().contains("Bob is on your ignore list")));

        cfg.partyIgnoreGuardAutoLeaveEnabled = true;
        chat("You have joined [MVP+] Alice's party!");
        assertFalse(PartyIgnoreGuardFeature.isSelfPartyLeader());
        // Bob appears second in the member list of a party led by Alice, and the local player
        // isn't leader, so the guard leaves.
        chat("You'll be partying with: [VIP] Carl, [MVP] Bob");
        assertEquals(List.of("/party leave"), awaitSent());
        // The leave confirmation is hidden.
        assertTrue(chat("You left the party."));
    }

    @Test
    void outgoingIgnoreCommandsKeepTheListInStep() {
        PartyIgnoreGuardFeature.onOutgoingCommand("ignore add Dave");
        // Names match case-insensitively: "dave" adds no second entry, "BOB" removes "Bob", and
        // "ignore list" changes nothing.
        PartyIgnoreGuardFeature.onOutgoingCommand("ignore add dave");
        assertEquals(List.of("Bob", "Dave"), cfg.ignoredPlayers);
        PartyIgnoreGuardFeature.onOutgoingCommand("ignore remove BOB");
        PartyIgnoreGuardFeature.onOutgoingCommand("ignore list");
        assertEquals(List.of("Dave"), cfg.ignoredPlayers);
    }
}
