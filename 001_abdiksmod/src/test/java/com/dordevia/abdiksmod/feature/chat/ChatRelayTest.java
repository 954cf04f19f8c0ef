/*
 * Exercises the chat relay client, chat rooms, the EULA gate and player-name lookups against
 * RelayServer and the Mojang services started by RelayStandIns. setUp clears the EULA acceptance,
 * turns the DM filter off and drains frames the relay has recorded. tearDown restores the original
 * session user, so tests may sign in as Alice or Bob freely. Room tests sign in as one player and
 * open a room, then sign in as the other and open the matching room. Events are recorded through
 * Recorder, and forwarded frames are read to check what the relay saw.
 */
package com.dordevia.abdiksmod.feature.chat;

import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.ALICE;
import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.BOB;
import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.command.AbmCommand;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.relay.RelayServer;

/** Chat rooms, the EULA and name look-ups against the relay and Mojang stand-ins. */
class ChatRelayTest {
    /**
     * The same server is shared with other test classes, because RelayStandIns.start returns the
     * one already running.
     */
    private static RelayServer relay;

    @BeforeAll
    static void startStandIns() throws Exception {
        relay = RelayStandIns.start();
    }

    @BeforeEach
    void setUp() {
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.chatDmFilterEnabled = false;
        cfg.chatEulaAcceptedVersion = "";
        // Discards frames left over from earlier tests so that takeForwarded only returns this
        // test's traffic.
        relay.takeForwarded();
    }

    @AfterEach
    void tearDown() {
        RelayStandIns.signOut();
    }

    @Test
    void dmBeforeTheEulaIsRefusedWithTheHintAndEulaAcceptOrDenySavesTheChoice() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        Path file = FabricLoader.getInstance().getConfigDir().resolve("abdiksmod.json");
        // The EULA is unaccepted here, so the command is handled but refused, and the last chat
        // line carries the hint.
        assertTrue(AbmCommand.tryExecute("abm dm Bob hi"));
        List<Component> chat = mc.gui.hud.getChat().recent();
        assertTrue(chat.get(chat.size() - 1).getString().contains("Type /abm eula to read them, then /abm eula accept to agree."));

        AbmCommand.tryExecute("abm eula accept");
        assertTrue(ChatEula.isAccepted());
        // Acceptance is written to abdiksmod.json at once as ChatEula.VERSION; deny writes an
        // empty string in its place.
        assertTrue(Files.readString(file).contains("\"chatEulaAcceptedVersion\": \"" + ChatEula.VERSION + "\""));
        AbmCommand.tryExecute("abm eula deny");
        assertFalse(ChatEula.isAccepted());
        assertTrue(Files.readString(file).contains("\"chatEulaAcceptedVersion\": \"\""));
    }

    @Test
    void dmRoomExchangesKeysAndCarriesOnlyCiphertext() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        // The signed-in user switches between the two opens, so Alice's room and Bob's room are
        // opened as different players.
        RelayStandIns.signIn(ALICE);
        ChatRoomConnection aliceRoom = ChatRoomConnection.openDirectMessage(BOB, alice);
        RelayStandIns.signIn(BOB);
        ChatRoomConnection bobRoom = ChatRoomConnection.openDirectMessage(ALICE, bob);
        try {
            await(() -> alice.events.contains("ready") && bob.events.contains("ready"), "both sides of the DM to be ready");
            aliceRoom.sendMessage("hello bob");
            // Forwarded entries read "sender -> recipient" followed by the frame. A msg frame with
            // ciphertext that lacks the plain words shows the text was encrypted before it left
            // Alice.
            await(() -> relay.takeForwarded().stream().anyMatch(f -> f.startsWith(ALICE + " -> " + BOB)
                    && f.contains("\"type\":\"msg\"") && f.contains("\"ciphertext\"") && !f.contains("hello bob")),
                    "the encrypted message to pass the relay");
        } finally {
            // Both rooms are closed in finally, so a timed-out wait does not leave connections
            // open for later tests.
            aliceRoom.close();
            bobRoom.close();
        }
        // The events list is the failure message, so any error event is shown with everything else
        // the room reported.
        assertFalse(alice.events.stream().anyMatch(e -> e.startsWith("error")), alice.events.toString());
    }

    @Test
    void relayClientConnectsAgainAfterItsSocketClosed() throws Exception {
        // One identity built for purpose grp-again is reused for both connects, including its
        // timestamp and challenge signature.
        Map<String, String> id = RelayStandIns.identity(ALICE, "grp-again");
        List<String> frames = new CopyOnWriteArrayList<>();
        ChatRelayClient client = new ChatRelayClient();
        ChatRelayClient.Listener listener = new ChatRelayClient.Listener() {
            @Override public void onOpen() {}
            @Override public void onFrame(String jsonText) { frames.add(jsonText); }
            @Override public void onClose(int statusCode, String reason) {}
            @Override public void onError(Throwable error) {}
            @Override public void onSendFailed(String jsonText, Throwable error) {}
        };
        // join blocks until the connect future completes, so each run returns with the socket open
        // or throws.
        Runnable connect = () -> client.connect("grp-again", id.get("uuid"), id.get("name"),
                Long.parseLong(id.get("expiresAt")), id.get("publicKey"), id.get("keySignatureV2"),
                Long.parseLong(id.get("timestamp")), id.get("challengeSignature"), listener).join();
        connect.run();
        client.close();
        // The second connect starts only after the first socket reports closed, so the same client
        // object is reused for a new socket.
        await(client::isClosed, "the first socket to close");
        connect.run();
        assertFalse(client.isClosed());
        client.send("{\"type\":\"ping\"}");
        // A ping answered by pong proves that frames flow both ways on the new socket.
        await(() -> frames.contains("{\"type\":\"pong\"}"), "the relay to answer on the new socket");
        client.close();
    }

    @Test
    void groupMemberLeavingIsReportedToTheOthers() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        RelayStandIns.signIn(ALICE);
        ChatRoomConnection aliceRoom = ChatRoomConnection.openGroup("grp-leave", "pass", alice);
        RelayStandIns.signIn(BOB);
        ChatRoomConnection bobRoom = ChatRoomConnection.openGroup("grp-leave", "pass", bob);
        try {
            await(() -> alice.events.contains("ready") && bob.events.contains("ready"), "both group members to be ready");
            bobRoom.sendMessage("hi group");
            // Bob's message reaching Alice shows that both share the group before he leaves.
            await(() -> relay.takeForwarded().stream().anyMatch(f -> f.startsWith(BOB + " -> " + ALICE)),
                    "Bob's message to reach Alice");
            bobRoom.close();
            // Alice's Recorder logs peer-closed with Bob's UUID when his departure is reported.
            await(() -> alice.events.contains("peer-closed " + BOB), "Alice to hear that Bob left");
        } finally {
            aliceRoom.close();
        }
    }

    @Test
    void dmToAnUnknownNameSaysNoAccountHasIt() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // The EULA is accepted first so the dm command gets past the gate and on to the name
        // lookup.
        ChatEula.accept();
        AbmCommand.tryExecute("abm dm Nobody hi");
        await(() -> {
            // runTasks runs queued client tasks, which is where the lookup's chat line is added.
            mc.runTasks();
            return mc.gui.hud.getChat().recent().stream().anyMatch(c -> c.getString()
                    .contains("Couldn't resolve \"Nobody\": no Minecraft account is named Nobody"));
        }, "the unknown-player line");
    }

    /** Records what a room reports. */
    static final class Recorder implements ChatRoomConnection.Listener {
        /**
         * CopyOnWriteArrayList, because callbacks may arrive on other threads while the test
         * thread reads the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override public void onConnected() { events.add("connected"); }
        @Override public void onReady() { events.add("ready"); }
        @Override public void onWaitingForPeer() { events.add("waiting"); }
        @Override public void onPeerNeverJoined() { events.add("never-joined"); }
        /**
         * Each event is a short tag, with the UUID or text appended where the callback gives one;
         * tests match on these exact strings.
         */
        @Override public void onMessage(UUID from, String plaintext) { events.add("message " + from + " " + plaintext); }
        @Override public void onRateLimited() { events.add("rate-limited"); }
        @Override public void onRoomBusy() { events.add("room-busy"); }
        @Override public void onUndecryptableMessage(UUID from) { events.add("undecryptable " + from); }
        @Override public void onBlockedByPeer(UUID peer) { events.add("blocked " + peer); }
        @Override public void onUnblockedByPeer(UUID peer) { events.add("unblocked " + peer); }
        @Override public void onPeerClosed(UUID peer) { events.add("peer-closed " + peer); }
        @Override public void onReconnecting() { events.add("reconnecting"); }
        @Override public void onReconnectFailed() { events.add("reconnect-failed"); }
        @Override public void onReconnected() { events.add("reconnected"); }
        @Override public void onError(Throwable error) { events.add("error " + error); }
        @Override public void onClosed() { events.add("closed"); }
    }
}
