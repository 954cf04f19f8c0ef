/*
 * A modal prompt that sits over an editor with unsaved changes and offers three outcomes. Save and
 * Discard run the caller's callback and then return to the editor only if this prompt is still the
 * current screen. Keep Editing and onClose return without running either callback.
 */
package com.dordevia.abdiksmod.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Prompt shown when leaving an editor that has unsaved changes.
 * Three explicit outcomes — Save, Discard, or Keep Editing.
 */
public class AbmUnsavedChangesScreen extends AbmScreen {
    /**
     * The screen that back() restores.
     */
    private final Screen editor;
    /**
     * This text is inserted into the "You were editing …" line.
     */
    private final String what;
    private final Runnable onSave;
    private final Runnable onDiscard;

    public AbmUnsavedChangesScreen(Screen editor, String what, Runnable onSave, Runnable onDiscard) {
        super(Component.literal("Unsaved Changes"));
        this.editor = editor;
        this.what = what;
        this.onSave = onSave;
        this.onDiscard = onDiscard;
    }

    private static final int BUTTON_WIDTH = 96;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 8;
    private static final int CARD_WIDTH = 324;

    @Override
    protected void init() {
        super.init();
        // Three 96 px buttons and two 8 px gaps make 304 px, centred, which leaves 10 px on each
        // side inside the 324 px card.
        int total = BUTTON_WIDTH * 3 + BUTTON_GAP * 2;
        int x = width / 2 - total / 2;
        int y = height / 2 + 14;
        addRenderableWidget(AbmButton.create(Component.literal("Save"), b -> {
            // The editor comes back only when the callback opened no other screen.
            onSave.run();
            backIfStillHere();
        }).bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        addRenderableWidget(AbmButton.create(Component.literal("Discard"), b -> {
            onDiscard.run();
            backIfStillHere();
        }).bounds(x + BUTTON_WIDTH + BUTTON_GAP, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        // Keep Editing runs neither callback.
        addRenderableWidget(AbmButton.create(Component.literal("Keep Editing"), b -> back())
                .bounds(x + BUTTON_WIDTH * 2 + BUTTON_GAP * 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    }

    private void back() {
        Minecraft.getInstance().gui.setScreen(editor);
    }

    /**
     * This checks the current screen, so if a callback opened another screen, or none, that result
     * is kept and not replaced by the editor.
     */
    private void backIfStillHere() {
        if (Minecraft.getInstance().gui.screen() == this) back();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Translucent black covers the whole screen; no themed backdrop is drawn here.
        context.fill(0, 0, width, height, 0xC0000000);
        int centerX = width / 2;
        // The card spans from height/2 - 60 to height/2 + 44, and a 2 px accent strip runs just
        // inside its top border.
        int top = height / 2 - 46;
        int cardX = centerX - CARD_WIDTH / 2;
        renderAbmCard(context, cardX, top - 14, cardX + CARD_WIDTH, height / 2 + 44);
        context.fill(cardX + 1, top - 13, cardX + CARD_WIDTH - 1, top - 11, AbmTheme.ACCENT);

        context.centeredText(font, title, centerX, top, AbmTheme.TEXT);
        context.centeredText(font, Component.literal("You were editing " + what + "."), centerX, top + 18, 0xFFFFAA55);
        context.centeredText(font, Component.literal("Save keeps your changes, Discard throws them away."), centerX, top + 34, AbmTheme.TEXT_DIM);
        context.centeredText(font, Component.literal("Keep Editing takes you back."), centerX, top + 46, AbmTheme.TEXT_DIM);

        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        // Closing acts like Keep Editing: neither callback runs.
        back();
    }
}
