/*
 * Checks that player sizes shared through the size relay reach Alice's client, where she runs
 * PlayerSizeFeature and Bob joins with a bare PlayerSizeRelayClient. Before each test the EULA is
 * accepted, the feature is enabled at scale 1, 1, 1, and Alice is signed in and given a
 * LocalPlayer. Afterwards the feature is disabled and ticked so its connection closes, the player
 * is cleared, and the session user is restored.
 */
package com.dordevia.abdiksmod.feature.playersize;

import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.ALICE;
import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.BOB;
import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.chat.ChatEula;
import com.dordevia.abdiksmod.feature.chat.RelayStandIns;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Player size shared through the relay stand-in: Alice runs the feature, Bob connects beside her. */
class PlayerSizeFeatureTest {
    @BeforeAll
    static void startStandIns() throws Exception {
        RelayStandIns.start();
    }

    @BeforeEach
    void setUp() {
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.chatEulaAcceptedVersion = ChatEula.VERSION;
        cfg.playerSizeEnabled = true;
        cfg.playerSizeScaleX = 1.0f;
        cfg.playerSizeScaleY = 1.0f;
        cfg.playerSizeScaleZ = 1.0f;
        RelayStandIns.signIn(ALICE);
        Minecraft mc = Minecraft.getInstance();
        mc.player = new LocalPlayer(mc.getConnection(), "Alice");
    }

    @AfterEach
    void tearDown() {
        AbdiksConfig.get().playerSizeEnabled = false;
        // A tick with the feature off ends Alice's connection before the next test starts.
        PlayerSizeFeature.onTick();
        Minecraft.getInstance().player = null;
        RelayStandIns.signOut();
    }

    @Test
    void anotherPlayersScaleArrivesWhileConnectedAndGoesWhenTheyLeave() throws Exception {
        PlayerSizeFeature.onTick();
        // Alice appearing in her own roster shows that her connection is up before Bob joins.
        await(() -> PlayerSizeFeature.getScale(ALICE) != null, "Alice in the size roster");

        // Bob's identity for the purpose size is signed with his certificate; Alice is signed in
        // again once the identity is built.
        Map<String, String> id = RelayStandIns.identity(BOB, "size");
        PlayerSizeRelayClient bob = new PlayerSizeRelayClient();
        // Bob announces x 1, y 2, z 1, and his listener ignores everything he receives.
        bob.connect(id.get("uuid"), id.get("name"), 1.0f, 2.0f, 1.0f, Long.parseLong(id.get("expiresAt")),
                id.get("publicKey"), id.get("keySignatureV2"), Long.parseLong(id.get("timestamp")),
                id.get("challengeSignature"), new PlayerSizeRelayClient.Listener() {
                    @Override public void onOpen() {}
                    @Override public void onFrame(String jsonText) {}
                    @Override public void onClose(int statusCode, String reason) {}
                    @Override public void onError(Throwable error) {}
                });
        await(() -> PlayerSizeFeature.getEffectiveScale(BOB) != null, "Bob's scale");
        // The effective scale comes back as three floats in the same x, y, z order Bob sent.
        assertArrayEquals(new float[] {1.0f, 2.0f, 1.0f}, PlayerSizeFeature.getEffectiveScale(BOB));

        bob.disconnect();
        // Bob's entry is removed once his disconnect reaches Alice, and getEffectiveScale returns
        // null again.
        await(() -> PlayerSizeFeature.getEffectiveScale(BOB) == null, "Bob's scale to be dropped");
    }
}
