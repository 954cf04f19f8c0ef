/*
 * Drives AbmCommand.tryExecute and interceptChatMessage as if commands and chat had been typed,
 * then checks where the output lands. Output either appears as local lines read from the HUD chat
 * or goes to the server, where the connection's takeSent captures it. The DM test signs in through
 * RelayStandIns and accepts ChatEula before relay chat is used. It undoes every one of those steps
 * in finally, so later tests see plain Minecraft chat again.
 */
package com.dordevia.abdiksmod.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.feature.chat.ChatEula;
import com.dordevia.abdiksmod.feature.chat.RelayStandIns;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AbmCommandTest {
    private final Minecraft mc = Minecraft.getInstance();

    /**
     * Plain text of every recent HUD chat line; lastChatLine treats the final entry as the newest
     * message.
     */
    private List<String> chatLines() {
        return mc.gui.hud.getChat().recent().stream().map(Component::getString).toList();
    }

    private String lastChatLine() {
        List<String> lines = chatLines();
        return lines.get(lines.size() - 1);
    }

    @BeforeEach
    void setUp() {
        // A fresh player for each test.
        mc.player = new LocalPlayer(mc.getConnection(), "Steve");
        // takeSent drains anything sent before, so assertions see only this test's sends.
        mc.getConnection().takeSent();
    }

    @Test
    void helpListsTheCommands() {
        assertTrue(AbmCommand.tryExecute("abm help"));
        List<String> lines = chatLines();
        assertTrue(lines.stream().anyMatch(l -> l.contains("/abm coords - send your coordinates")));
        assertTrue(lines.stream().anyMatch(l -> l.contains("/abm keybind gui <key> - rebind the GUI key")));
        // help only writes local chat; nothing is sent to the server.
        assertTrue(mc.getConnection().takeSent().isEmpty());
    }

    @Test
    void coordsGoToServerChatAsTheBlockPosition() {
        mc.player.setPos(10.7, 64.0, -20.5);
        assertTrue(AbmCommand.tryExecute("abm coords"));
        // Coordinates are floored to the block position: 10.7 gives 10 and -20.5 gives -21, not
        // -20.
        assertEquals(List.of("x: 10, y: 64, z: -21"), mc.getConnection().takeSent());
    }

    @Test
    void coordsAndTypedChatGoToTheActiveDmWhileChatIsRedirected() throws Exception {
        RelayStandIns.start();
        RelayStandIns.signIn(RelayStandIns.ALICE);
        ChatEula.accept();
        try {
            AbmCommand.tryExecute("abm dm Bob hi");
            // The DM opens asynchronously, so each poll runs the queued client tasks that deliver
            // relay replies to chat.
            RelayStandIns.await(() -> {
                mc.runTasks();
                return chatLines().stream().anyMatch(l -> l.contains("(sending) hi"));
            }, "the DM to open");
            AbmCommand.tryExecute("abm chat dm");
            mc.player.setPos(1.5, 70, 2.5);
            AbmCommand.tryExecute("abm coords");
            // With chat redirected to the DM, coords are sent to Bob rather than the server, so
            // nothing is captured by takeSent.
            assertTrue(mc.getConnection().takeSent().isEmpty());
            assertTrue(lastChatLine().contains("(to Bob) x: 1, y: 70, z: 2"));
            // Typed chat (ClientCommandMixin.sendChat) goes to the DM until chat is switched back.
            assertTrue(AbmCommand.interceptChatMessage("hello"));
            assertTrue(lastChatLine().contains("(to Bob) hello"));
            AbmCommand.tryExecute("abm chat minecraft");
            // Once chat is switched back to minecraft, interceptChatMessage returns false and
            // typed text is no longer captured.
            assertFalse(AbmCommand.interceptChatMessage("back"));
        } finally {
            // Cleanup runs even when an assertion fails, resetting the chat target, the DM, the
            // EULA and the sign-in in reverse order.
            AbmCommand.tryExecute("abm chat minecraft");
            AbmCommand.tryExecute("abm dm end");
            ChatEula.deny();
            RelayStandIns.signOut();
        }
    }
}
