/*
 * Tests that a configured trigger sent as a command is replaced by its full command, with any
 * words after the trigger appended, and that only enabled shortcuts take part. setUp installs an
 * anonymous ClientPacketListener whose sendCommand offers the text to tryExpand first and uses the
 * normal send only when that returns false. restore puts the previous connection back after each
 * test. Sent commands are read back with takeSent.
 */
package com.dordevia.abdiksmod.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.SharedSuggestionProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandShortcutFeatureTest {
    private final Minecraft mc = Minecraft.getInstance();
    private ClientPacketListener original;

    private static CommandShortcut shortcut(String trigger, String command, boolean enabled) {
        CommandShortcut s = new CommandShortcut();
        s.trigger = trigger;
        s.command = command;
        s.enabled = enabled;
        return s;
    }

    @BeforeEach
    void setUp() {
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.commandShortcutEnabled = true;
        // One enabled shortcut whose command starts with a slash, and one disabled shortcut whose
        // command has none.
        cfg.commandShortcuts = List.of(shortcut("party", "/party list", true), shortcut("ph", "party leave", false));
        // Saved so restore can reinstate it once the test is done.
        original = mc.getConnection();
        // Plays ClientCommandMixin: every sent command passes the shortcut hook first.
        mc.setConnection(new ClientPacketListener() {
            @Override
            public void sendCommand(String command) {
                if (!CommandShortcutFeature.tryExpand(command)) super.sendCommand(command);
            }
        });
    }

    @AfterEach
    void restore() {
        mc.setConnection(original);
    }

    @Test
    void aTriggerExpandsOnceWithItsArguments() {
        mc.getConnection().sendCommand("party");
        mc.getConnection().sendCommand("Party now");
        mc.getConnection().sendCommand("ph");
        // Trace: "party" becomes "/party list"; "Party now" matches despite the capital and gets "
        // now" appended; "ph" is disabled, so tryExpand declines and the normal send produces
        // "/ph". Each input yields exactly one sent command, so an expansion is never expanded
        // again.
        assertEquals(List.of("/party list", "/party list now", "/ph"), mc.getConnection().takeSent());
    }

    @Test
    void parseNodesOnlyForEnabledShortcuts() throws CommandSyntaxException {
        CommandDispatcher<SharedSuggestionProvider> dispatcher = new CommandDispatcher<>();
        CommandShortcutFeature.registerParseNodes(dispatcher);
        // Each enabled trigger gets a node that takes trailing words, and executing it with a null
        // source returns 1. The disabled "ph" gets no node, so parsing it throws.
        assertEquals(1, dispatcher.execute("party some words", null));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("ph", null));
        AbdiksConfig.get().commandShortcutEnabled = false;
        // With the feature off, tryExpand returns false and sends nothing itself, so the command
        // takes the normal path.
        assertFalse(CommandShortcutFeature.tryExpand("party"));
        assertTrue(mc.getConnection().takeSent().isEmpty());
    }
}
