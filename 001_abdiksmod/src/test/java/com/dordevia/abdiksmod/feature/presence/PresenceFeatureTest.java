/*
 * Drives the presence feature end to end against the relay started by RelayStandIns. Each test
 * signs Alice in with the EULA accepted and presence on, then ticks PresenceFeature so it opens
 * her connection. A second PresenceRelayClient connects as Bob with an identity fetched from
 * RelayStandIns, and the test checks through PresenceFeature and PresenceRoster that Bob's join,
 * colour key and leave reach Alice's roster. Tear-down turns presence off and ticks once, so the
 * feature drops its connection before the player and sign-in are cleared.
 */
package com.dordevia.abdiksmod.feature.presence;

import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.ALICE;
import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.BOB;
import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.accessor.PresenceRoster;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.chat.ChatEula;
import com.dordevia.abdiksmod.feature.chat.RelayStandIns;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Presence against the relay stand-in: Alice runs the feature, Bob connects beside her. */
class PresenceFeatureTest {
    @BeforeAll
    static void startStandIns() throws Exception {
        RelayStandIns.start();
    }

    @BeforeEach
    void setUp() {
        // The config is a shared singleton, so every field the feature reads is set afresh before
        // each test rather than trusted from an earlier one.
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.chatEulaAcceptedVersion = ChatEula.VERSION;
        cfg.presenceEnabled = true;
        cfg.presenceColorIndex = 0;
        RelayStandIns.signIn(ALICE);
        Minecraft mc = Minecraft.getInstance();
        // The feature runs for a local player named Alice; mc.player is replaced for each test and
        // cleared again in tearDown.
        mc.player = new LocalPlayer(mc.getConnection(), "Alice");
    }

    @AfterEach
    void tearDown() {
        // Ticking once with presence off lets the feature drop Alice's connection; the flag is
        // then set back on so later tests find it enabled.
        AbdiksConfig.get().presenceEnabled = false;
        PresenceFeature.onTick();
        AbdiksConfig.get().presenceEnabled = true;
        Minecraft.getInstance().player = null;
        RelayStandIns.signOut();
    }

    @Test
    void rosterMarksAJoinedPlayerClearsALeftOneAndGoesOffWithTheEula() throws Exception {
        PresenceFeature.onTick();
        // The first tick only starts the connection, so the test waits for Alice to show online
        // instead of asserting at once.
        await(() -> PresenceFeature.isOnline(ALICE), "Alice's presence connection");

        // Bob's identity for the "presence" service arrives as strings; expiresAt and timestamp
        // are parsed to long for connect.
        Map<String, String> id = RelayStandIns.identity(BOB, "presence");
        PresenceRelayClient bob = new PresenceRelayClient();
        bob.connect(id.get("uuid"), id.get("name"), "mint", Long.parseLong(id.get("expiresAt")), id.get("publicKey"),
                id.get("keySignatureV2"), Long.parseLong(id.get("timestamp")), id.get("challengeSignature"),
                new PresenceRelayClient.Listener() {
                    @Override public void onOpen() {}
                    @Override public void onFrame(String jsonText) {}
                    @Override public void onClose(int statusCode, String reason) {}
                    @Override public void onError(Throwable error) {}
                });
        await(() -> PresenceFeature.isOnline(BOB), "Bob to join the roster");
        assertEquals("\u273f Bob", PresenceRoster.prependMarker(BOB, Component.literal("Bob")).getString());
        // The colour key "mint" that Bob sends must come back on Alice's side as the same RGB that
        // PresenceColors gives for that key.
        assertEquals(PresenceColors.rgbForKey("mint"), PresenceFeature.getColorRgb(BOB));

        bob.disconnect();
        await(() -> !PresenceFeature.isOnline(BOB), "Bob to leave the roster");
        assertTrue(PresenceFeature.isOnline(ALICE));

        ChatEula.deny();
        // No await here: a single tick after ChatEula.deny must already have taken Alice offline.
        PresenceFeature.onTick();
        assertFalse(PresenceFeature.isOnline(ALICE));
    }
}
