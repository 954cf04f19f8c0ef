/*
 * Turns configured shortcuts into real commands in two parts. registerParseNodes adds a dispatcher
 * literal for each usable trigger so the client accepts and completes it, and tryExpand rewrites
 * the typed command and sends the target. Both go through trigger to normalise each shortcut, so
 * the registered and the expanded triggers are the same.
 */
package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Command shortcuts: typing {@code /ph} sends {@code /party leave} instead, with any words after
 * the trigger passed on ({@code /pk Bob} with pk → "party kick" sends {@code /party kick Bob}).
 */
public final class CommandShortcutFeature {
    private CommandShortcutFeature() {}

    /**
     * True while an expansion is being sent: the send re-enters the command hook, and that
     * inner call must reach the server instead of expanding again.
     */
    private static boolean expanding;

    /**
     * Parse-only nodes, like the twitch node: they give tab completion and stop the
     * "unknown command" highlight; the command itself is handled by {@link #tryExpand}.
     */
    public static void registerParseNodes(CommandDispatcher<SharedSuggestionProvider> dispatcher) {
        AbdiksConfig cfg = AbdiksConfig.get();
        // The config is read when the dispatcher is built, so the nodes match the shortcuts
        // enabled at that moment.
        if (!cfg.commandShortcutEnabled) return;
        for (CommandShortcut shortcut : cfg.commandShortcuts) {
            String trigger = trigger(shortcut);
            if (trigger == null) continue;
            // The bare trigger and the trigger with a greedy argument both execute as a no-op
            // returning 1. The sending happens in tryExpand.
            dispatcher.register(LiteralArgumentBuilder.<SharedSuggestionProvider>literal(trigger)
                    .executes(ctx -> 1)
                    .then(RequiredArgumentBuilder.<SharedSuggestionProvider, String>argument("args", StringArgumentType.greedyString())
                            .executes(ctx -> 1)));
        }
    }

    /** @return true when the first word is an enabled trigger and its command was sent */
    public static boolean tryExpand(String commandWithoutSlash) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (expanding || !cfg.commandShortcutEnabled || commandWithoutSlash == null) return false;
        // Example: " pk  Bob " trims to "pk  Bob". first is "pk", and rest, taken after the first
        // space and trimmed, is "Bob".
        String typed = commandWithoutSlash.trim();
        int space = typed.indexOf(' ');
        String first = space < 0 ? typed : typed.substring(0, space);
        String rest = space < 0 ? "" : typed.substring(space + 1).trim();
        for (CommandShortcut shortcut : cfg.commandShortcuts) {
            String trigger = trigger(shortcut);
            // Matching ignores case, and the first matching shortcut in list order wins.
            if (trigger == null || !trigger.equalsIgnoreCase(first)) continue;
            String target = shortcut.command == null ? "" : shortcut.command.trim();
            if (target.startsWith("/")) target = target.substring(1).trim();
            // An empty target, or no connection, returns false and leaves the command unhandled by
            // this method.
            if (target.isEmpty()) return false;
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection == null) return false;
            // The flag is cleared in finally, so a failing send cannot leave every later command
            // unexpanded.
            expanding = true;
            try {
                connection.sendCommand(rest.isEmpty() ? target : target + " " + rest);
            } finally {
                expanding = false;
            }
            return true;
        }
        return false;
    }

    /** The trigger without a leading slash; null for a disabled shortcut or an unusable trigger. */
    private static String trigger(CommandShortcut shortcut) {
        if (shortcut == null || !shortcut.enabled || shortcut.trigger == null) return null;
        String t = shortcut.trigger.trim();
        if (t.startsWith("/")) t = t.substring(1);
        // A trigger with a space could never equal the single first word that tryExpand compares,
        // so it is unusable. A lone "/" becomes empty and is rejected too.
        return t.isEmpty() || t.contains(" ") ? null : t;
    }
}
