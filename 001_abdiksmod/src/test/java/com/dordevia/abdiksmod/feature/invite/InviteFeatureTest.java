/*
 * Checks invites carried by the invite relay, with Alice's client running InviteFeature, Bob as a
 * bare RelaySocket connection and Carol never connected. Before each test the EULA is accepted,
 * presence is enabled, Alice is signed in, and a tick lets InviteFeature connect. After each test,
 * presence is switched off and ticked so the connection drops, then switched back on in config for
 * the next setUp. Received invites reach the user as chat lines, which are found by polling chat
 * after running queued client tasks.
 */
package com.dordevia.abdiksmod.feature.invite;

import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.ALICE;
import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.BOB;
import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.CAROL;
import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.command.AbmCommand;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.chat.ChatEula;
import com.dordevia.abdiksmod.feature.chat.RelaySocket;
import com.dordevia.abdiksmod.feature.chat.RelayStandIns;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Invites through the relay stand-in, shown in chat by AbmCommand's invite listener: Alice runs the
 * feature; Bob is a bare relay connection, Carol is offline.
 */
class InviteFeatureTest {
    private static final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void startStandIns() throws Exception {
        RelayStandIns.start();
        // Loading the command class installs its invite listener, as in the game.
        AbmCommand.tryExecute("abm help");
    }

    @BeforeEach
    void connectAlice() throws Exception {
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.chatEulaAcceptedVersion = ChatEula.VERSION;
        cfg.presenceEnabled = true;
        RelayStandIns.signIn(ALICE);
        // A tick with the EULA accepted and presence on starts Alice's connection; the wait covers
        // the handshake.
        InviteFeature.onTick();
        await(InviteFeature::isConnected, "Alice's invite connection");
    }

    @AfterEach
    void tearDown() {
        AbdiksConfig.get().presenceEnabled = false;
        // Ticking with presence off closes Alice's connection; presence is then re-enabled only in
        // config.
        InviteFeature.onTick();
        AbdiksConfig.get().presenceEnabled = true;
        RelayStandIns.signOut();
    }

    /** Waits for a chat line containing {@code text}. */
    private static Component chatLine(String text) throws InterruptedException {
        await(() -> {
            mc.runTasks();
            return mc.gui.hud.getChat().recent().stream().anyMatch(c -> c.getString().contains(text));
        }, "a chat line with " + text);
        // Searches again after the wait and returns the first matching line; the wait has already
        // seen one, so orElseThrow has something to return.
        return mc.gui.hud.getChat().recent().stream().filter(c -> c.getString().contains(text)).findFirst().orElseThrow();
    }

    private static ClickEvent clickOf(Component c) {
        // The click event may sit on a sibling rather than on the root, so siblings are searched
        // depth first; the result is null when none has one.
        if (c.getStyle().getClickEvent() != null) return c.getStyle().getClickEvent();
        return c.getSiblings().stream().map(InviteFeatureTest::clickOf).filter(e -> e != null).findFirst().orElse(null);
    }

    @Test
    void groupInviteFromAnOnlinePlayerArrivesAsTheClickableJoinLine() throws Exception {
        List<String> bobFrames = new CopyOnWriteArrayList<>();
        RelaySocket bob = new RelaySocket();
        // Bob's identity uses the purpose invite, matching the relay path he connects to.
        bob.connect(System.getProperty("abdiksmod.inviterelay.url"), RelayStandIns.identity(BOB, "invite"), new RelaySocket.Events() {
            @Override public void onOpen() {}
            @Override public void onFrame(String jsonText) { bobFrames.add(jsonText); }
            @Override public void onClose(int statusCode, String reason) {}
            @Override public void onError(Throwable error) {}
        }).join();
        try {
            bob.send("{\"type\":\"invite\",\"to\":\"" + ALICE + "\",\"groupCode\":\"g7\",\"groupPassphrase\":\"pw\"}");
            Component line = chatLine("Bob invited you to their group \"g7\" - [Click to join]");
            // The join click suggests the command instead of running it, with the group code, the
            // passphrase and a trailing space.
            assertEquals(new ClickEvent.SuggestCommand("/abm group g7 pw "), clickOf(line));
            // Bob also gets a delivered status back for the invite Alice received.
            await(() -> bobFrames.stream().anyMatch(f -> f.contains("\"status\":\"delivered\"")), "Bob's delivery ack");
        } finally {
            bob.disconnect();
        }
    }

    @Test
    void inviteToAnOfflinePlayerIsAcknowledgedPending() throws Exception {
        // True means the invite went out; the offline state comes back as a chat line rather than
        // as a return value.
        assertTrue(InviteFeature.sendDmInvite(CAROL));
        chatLine("Carol isn't online with Presence right now");
    }

    @Test
    void declinedEulaDropsTheConnectionAndSendsFail() {
        // Deny followed by a tick drops the connection, and a later invite returns false instead
        // of being sent.
        ChatEula.deny();
        InviteFeature.onTick();
        assertFalse(InviteFeature.isConnected());
        assertFalse(InviteFeature.sendGroupInvite(BOB, "g7", "pw"));
    }
}
