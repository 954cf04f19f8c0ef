/*
 * Builds the settings page for the chat DM filter: an on/off toggle, a mode cycler, buttons that
 * open the whitelist and blacklist editors, and Done. Each toggle or mode click changes the shared
 * config, saves it at once, then relabels only its own button. The list buttons hand the config's
 * own lists to the editor screen. Their labels show counts read when init runs, so
 * refreshAfterEdit swaps in a new instance with the same parent to show the new counts.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The DM filter's screen: toggles the filter, cycles its mode, and opens the whitelist/blacklist editors.
 */
public class ChatDmFilterScreen extends AbmScreen {
    private final Screen parent;

    public ChatDmFilterScreen(Screen parent) {
        super(Component.literal("DM Filter"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        AbdiksConfig cfg = AbdiksConfig.get();
        int centerX = this.width / 2;
        int y = 50;

        // cfg is read once per init; the lambda flips the field on that same config object, saves,
        // then rebuilds the label from the new value.
        this.addRenderableWidget(AbmButton.create(Component.literal(enabledLabel(cfg)), btn -> {
            cfg.chatDmFilterEnabled = !cfg.chatDmFilterEnabled;
            cfg.save();
            btn.setMessage(Component.literal(enabledLabel(cfg)));
        }).bounds(centerX - 100, y, 200, 20).build());
        y += 28;

        this.addRenderableWidget(AbmButton.create(Component.literal(modeLabel(cfg)), btn -> {
            cfg.chatDmFilterMode = nextMode(cfg.chatDmFilterMode);
            cfg.save();
            btn.setMessage(Component.literal(modeLabel(cfg)));
        }).bounds(centerX - 100, y, 200, 20).build());
        y += 40;

        // The list editors are full screens of their own.
        this.addRenderableWidget(AbmButton.create(Component.literal("Edit Whitelist (" + cfg.chatDmWhitelist.size() + ")"),
                btn -> this.minecraft.gui.setScreen(new ChatNameListEditScreen(this, "Whitelist", cfg.chatDmWhitelist)))
            .bounds(centerX - 100, y, 200, 20).build());
        y += 24;

        this.addRenderableWidget(AbmButton.create(Component.literal("Edit Blacklist (" + cfg.chatDmBlacklist.size() + ")"),
                btn -> this.minecraft.gui.setScreen(new ChatNameListEditScreen(this, "Blacklist", cfg.chatDmBlacklist)))
            .bounds(centerX - 100, y, 200, 20).build());

        // Done is pinned 30 pixels above the bottom edge, however many buttons sit above it, and
        // saves again before returning to the parent.
        this.addRenderableWidget(AbmButton.create(Component.literal("Done"), btn -> {
            AbdiksConfig.get().save();
            this.minecraft.gui.setScreen(this.parent);
        }).bounds(centerX - 50, this.height - 30, 100, 20).build());
    }

    /**
     * Reopens this screen fresh so the list counts in the button labels are re-read — called after
     * visiting a sub-editor.
     */
    public void refreshAfterEdit() {
        this.minecraft.gui.setScreen(new ChatDmFilterScreen(this.parent));
    }

    private static String enabledLabel(AbdiksConfig cfg) {
        return "DM Filter: " + (cfg.chatDmFilterEnabled ? "ON" : "OFF");
    }

    private static String modeLabel(AbdiksConfig cfg) {
        return "Mode: " + cfg.chatDmFilterMode;
    }

    /**
     * Cycles WHITELIST to BLACKLIST to BOTH and back to WHITELIST; any other stored string becomes
     * WHITELIST on the next click.
     */
    private static String nextMode(String current) {
        return switch (current) {
            case "WHITELIST" -> "BLACKLIST";
            case "BLACKLIST" -> "BOTH";
            default -> "WHITELIST";
        };
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The backdrop is drawn first and the widgets last through super, so the buttons sit above
        // the backdrop and the hint line at y 24.
        this.renderAbmBackground(context);
        context.centeredText(this.font, Component.literal("Off = every DM is accepted, same as before this feature."), this.width / 2, 24, 0xFFAAAAAA);
        super.extractRenderState(context, mouseX, mouseY, delta);
    }
}
