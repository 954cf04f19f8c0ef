package com.dordevia.abdiksmod.feature.invite;

import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.ALICE;
import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.BOB;
import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.CAROL;
import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.chat.ChatEula;
import com.dordevia.abdiksmod.feature.chat.RelaySocket;
import com.dordevia.abdiksmod.feature.chat.RelayStandIns;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Invites through the relay stand-in: Alice runs the feature; Bob is a bare relay connection, Carol is offline. */
class InviteFeatureTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startStandIns() throws Exception {
        RelayStandIns.start();
    }

    @BeforeEach
    void connectAlice() throws Exception {
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.chatEulaAcceptedVersion = ChatEula.VERSION;
        cfg.presenceEnabled = true;
        RelayStandIns.signIn(ALICE);
        InviteFeature.setInviteListener(new InviteFeature.InviteListener() {
            @Override
            public void onDmInvite(UUID fromUuid, String fromName, String groupCode, String groupPassphrase) {
                heard.add("invite " + fromUuid + " " + fromName + " " + groupCode + " " + groupPassphrase);
            }

            @Override
            public void onDmInviteAck(UUID target, String status) {
                heard.add("ack " + target + " " + status);
            }
        });
        InviteFeature.onTick();
        await(InviteFeature::isConnected, "Alice's invite connection");
    }

    @AfterEach
    void tearDown() {
        AbdiksConfig.get().presenceEnabled = false;
        InviteFeature.onTick();
        AbdiksConfig.get().presenceEnabled = true;
        RelayStandIns.signOut();
    }

    @Test
    void groupInviteFromAnOnlinePlayerArrivesWithCodeAndPassphrase() throws Exception {
        List<String> bobFrames = new CopyOnWriteArrayList<>();
        RelaySocket bob = new RelaySocket();
        bob.connect(InviteFeature.RELAY_URL, RelayStandIns.identity(BOB, "invite"), new RelaySocket.Events() {
            @Override public void onOpen() {}
            @Override public void onFrame(String jsonText) { bobFrames.add(jsonText); }
            @Override public void onClose(int statusCode, String reason) {}
            @Override public void onError(Throwable error) {}
        }).join();
        try {
            bob.send("{\"type\":\"invite\",\"to\":\"" + ALICE + "\",\"groupCode\":\"g7\",\"groupPassphrase\":\"pw\"}");
            await(() -> heard.contains("invite " + BOB + " Bob g7 pw"), "Bob's group invite at Alice");
            await(() -> bobFrames.stream().anyMatch(f -> f.contains("\"status\":\"delivered\"")), "Bob's delivery ack");
        } finally {
            bob.disconnect();
        }
    }

    @Test
    void inviteToAnOfflinePlayerIsAcknowledgedPending() throws Exception {
        assertTrue(InviteFeature.sendDmInvite(CAROL));
        await(() -> heard.contains("ack " + CAROL + " pending"), "the pending ack");
    }

    @Test
    void declinedEulaDropsTheConnectionAndSendsFail() {
        ChatEula.deny();
        InviteFeature.onTick();
        assertFalse(InviteFeature.isConnected());
        assertFalse(InviteFeature.sendGroupInvite(BOB, "g7", "pw"));
    }
}
