/*
 * Builds the AI settings form in two columns: platform, key, trigger and memory on the left,
 * switches and the command list on the right. Each field callback writes straight into the shared
 * config and returns null when it accepts the text, or a message when it does not. Buttons that
 * change state or leave the screen call apply() first so pending typed rows are written, then
 * rebuildWidgets() redraws the labels from the new config. The nested Commands class edits the
 * aiCommands allow-list with the shared list editor.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.ai.AiCommand;
import com.dordevia.abdiksmod.feature.ai.AiFeature;
import com.dordevia.abdiksmod.feature.ai.AiSecretStore;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * AI Chat Responder settings: the platform, its API key (kept in {@link AiSecretStore}, never in
 * the config; the field stays empty and a typed key replaces the saved one), the trigger token,
 * who may trigger it and where answers go, unsafe actions and their allow-list, and the memory.
 */
public class AiScreen extends AbmFormScreen {
    public AiScreen(Screen parent) {
        super("AI Settings", parent);
    }

    @Override
    protected void addRows() {
        AbdiksConfig c = AbdiksConfig.get();
        columns(2);
        action("Platform: " + c.aiPlatform, () -> {
            // The key belongs to the platform it was typed for, so it is written before switching.
            if (!apply()) return;
            List<String> platforms = Arrays.asList(AiFeature.PLATFORMS);
            // Moves to the next platform and wraps after the last one. An unknown current value
            // gives indexOf -1, which lands on the first entry. Example: with three platforms,
            // index 2 becomes (2 + 1) % 3 = 0.
            c.aiPlatform = platforms.get((platforms.indexOf(c.aiPlatform) + 1) % platforms.size());
            AiFeature.onPlatformChanged();
            rebuildWidgets();
        });
        // Read once when the rows are built and used only to choose the hint; the key itself is
        // never put into the field.
        String saved = AiSecretStore.loadApiKey();
        field("API Key", "", s -> {
            // An empty field keeps the stored key, so applying the form without typing never
            // erases it.
            if (!s.isEmpty()) AiSecretStore.saveApiKey(s);
            return null;
        }).setHint(Component.literal(saved == null || saved.isBlank() ? "not set" : "saved - type to replace"));
        action("Clear Key", () -> {
            // Pending rows are applied first; if any row is rejected, the key is not cleared.
            if (!apply()) return;
            AiSecretStore.clear();
            // Rebuilt so the key hint now reads "not set".
            rebuildWidgets();
            status = "API key removed.";
        });
        field("Trigger", c.aiTriggerToken, s -> {
            // Empty text and text containing a space are refused, so the stored trigger is a
            // single space-free token.
            if (s.isEmpty() || s.contains(" ")) return "Trigger: one word";
            c.aiTriggerToken = s;
            return null;
        });
        // Memory accepts whole numbers from 0 to 100, and 0 is allowed.
        intField("Memory", c.aiHistoryMessages, 0, 100, v -> c.aiHistoryMessages = v);
        nextColumn();
        toggle("Only Me", () -> c.aiSelfOnly, v -> c.aiSelfOnly = v);
        toggle("Read DMs", () -> c.aiReadRelay, v -> c.aiReadRelay = v);
        toggle("Send Back", () -> c.aiSendBack, v -> c.aiSendBack = v);
        toggle("Unsafe Actions", () -> c.aiUnsafeActions, v -> c.aiUnsafeActions = v);
        action("AI Commands (" + c.aiCommands.size() + ")", () -> {
            // Opens the list editor only if the pending rows applied, with this screen as its
            // parent.
            if (apply()) minecraft.gui.setScreen(new Commands(this));
        });
    }

    /** The allow-list ({@code aiCommands}) the AI may run while Unsafe Actions is on. */
    static class Commands extends AbmListScreen<AiCommand> {
        Commands(Screen parent) {
            super("AI Commands", parent, AbdiksConfig.get().aiCommands,
                    new String[] {"Phrase the AI uses", "Command (%args% = value)"}, new int[] {140, 170},
                    "Needs args", "Owner only");
        }

        @Override
        protected String[] values(AiCommand e) {
            return new String[] {e.description, e.command};
        }

        @Override
        protected boolean[] flags(AiCommand e) {
            return new boolean[] {e.requireArgs, e.ownerOnly};
        }

        @Override
        protected AiCommand write(String[] values, boolean[] flags) {
            // Both columns are required; the two checkboxes are copied as they are.
            if (values[0].isEmpty() || values[1].isEmpty()) return fail("Fill in both the phrase and the command.");
            AiCommand e = new AiCommand();
            e.description = values[0];
            e.command = values[1];
            e.requireArgs = flags[0];
            e.ownerOnly = flags[1];
            return e;
        }

        @Override
        protected String label(AiCommand e) {
            return e.description + " -> " + e.command;
        }

        @Override
        protected boolean same(AiCommand a, AiCommand b) {
            // Entries are matched by phrase alone, ignoring case, and the command text is not
            // compared. Example: "Warp Home" and "warp home" count as the same entry.
            return a.description.toLowerCase(Locale.ROOT).equals(b.description.toLowerCase(Locale.ROOT));
        }

        @Override
        protected Boolean enabled(AiCommand e) {
            return e.enabled;
        }

        @Override
        protected void setEnabled(AiCommand e, boolean enabled) {
            e.enabled = enabled;
        }
    }
}
