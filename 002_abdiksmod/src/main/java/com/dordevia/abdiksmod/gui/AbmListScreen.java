/*
 * Edits one list in place: the top form adds entries and, after Edit, replaces the entry at
 * editingIndex, while subclasses turn entries to and from field texts and flags through values,
 * flags, write and label. Any add, replace, delete or enable toggle writes the list, saves the
 * config and calls changed. init rebuilds every widget, so editing state, flags and pending text
 * live in fields that survive it, and rebuildRows recreates only the visible slice of rows from
 * scroll. onClose may detour through the unsaved-changes prompt, whose Save and Discard callbacks
 * run addOrSave or stopEditing on this same instance.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base of the editors for one config list: a form (text fields, optional flag toggles and
 * Add/Save) above the entries, each row with an optional enable box, its label, Edit and Delete.
 * Every change to the list is saved at once. Leaving while an entry is being edited with changes
 * asks first ({@link AbmUnsavedChangesScreen}): Save writes the edit, Discard drops it.
 */
abstract class AbmListScreen<T> extends AbmScreen {
    private static final int ROW_H = 22;
    private static final int ROW_W = 320;

    protected final Screen parent;
    /**
     * Mutated directly by add, save, delete and the enable box, so the caller's list changes as
     * soon as the user acts.
     */
    protected final List<T> list;
    private final String[] hints;
    private final int[] widths;
    private final String[] flagNames;

    private EditBox[] boxes;
    /**
     * Form flag state; it survives init because it is a field, and write always gets a clone so an
     * entry never shares it.
     */
    private boolean[] flags;
    private Button[] flagButtons;
    private Button addOrSave;
    private Button discard;
    private final List<Button> rowButtons = new ArrayList<>();
    /** -1 = the form adds a new entry, else the index Save replaces. */
    private int editingIndex = -1;
    /**
     * Index of the first visible row, clamped in rebuildRows.
     */
    private int scroll;
    private int listTop;
    /** Field text kept across the trip to the unsaved-changes prompt (init rebuilds the fields). */
    private String[] pending;
    private String status = "";

    /** One text field per hint (with its width), then one toggle per flag name. */
    protected AbmListScreen(String title, Screen parent, List<T> list, String[] hints, int[] widths, String... flagNames) {
        super(Component.literal(title));
        this.parent = parent;
        this.list = list;
        this.hints = hints;
        this.widths = widths;
        this.flagNames = flagNames;
        this.flags = new boolean[flagNames.length];
    }

    /** The entry's field texts, in hint order. */
    protected abstract String[] values(T entry);

    /**
     * Default for entries without flags; it is also what hasUnsavedEdits compares the form flags
     * against.
     */
    protected boolean[] flags(T entry) {
        return new boolean[0];
    }

    /** A new entry from the form, or null after {@link #fail} when the form is not valid. */
    protected abstract T write(String[] values, boolean[] flags);

    protected abstract String label(T entry);

    /** Null = the entries have no enabled state (no box on the row). */
    protected Boolean enabled(T entry) {
        return null;
    }

    protected void setEnabled(T entry, boolean enabled) {
    }

    /** True when {@code a} and {@code b} count as the same entry (refused as a duplicate). */
    protected boolean same(T a, T b) {
        // The default never matches, so duplicates are accepted unless a subclass overrides this.
        return false;
    }

    /** Runs after every saved change to the list. */
    protected void changed() {
    }

    /**
     * Sets status and returns null, so a write override can end with return fail(...).
     */
    protected T fail(String message) {
        status = message;
        return null;
    }

    @Override
    protected void init() {
        super.init();
        // Field widths plus a 4 px gap after each plus the 50 px Add button; e.g. Strings' one 220
        // px field gives 274, starting 137 px left of centre.
        int formW = Arrays.stream(widths).sum() + 4 * widths.length + 50;
        int x = width / 2 - formW / 2;
        int y = HEADER_HEIGHT + 22;
        boxes = new EditBox[hints.length];
        for (int i = 0; i < hints.length; i++) {
            boxes[i] = addRenderableWidget(new EditBox(font, x, y, widths[i], 20, Component.literal(hints[i])));
            boxes[i].setMaxLength(256);
            boxes[i].setHint(Component.literal(hints[i]));
            x += widths[i] + 4;
        }
        // Needs at least one hint; focus starts in the first field.
        setInitialFocus(boxes[0]);
        addOrSave = addRenderableWidget(AbmButton.create(Component.literal("Add"), b -> addOrSave())
                .bounds(x, y, 50, 20).build());
        y += 24;
        flagButtons = new Button[flagNames.length];
        // Flag buttons are 100 px wide on a 104 px pitch, centred as a group: two flags start at
        // centre - 104 and at centre.
        for (int i = 0; i < flagNames.length; i++) {
            int idx = i;
            flagButtons[i] = addRenderableWidget(AbmButton.create(Component.literal(""), b -> {
                // Reads flags through the field at click time, so it follows whichever array
                // beginEditing or stopEditing last put there.
                flags[idx] = !flags[idx];
                refreshForm();
            }).bounds(width / 2 - flagNames.length * 52 + i * 104, y, 100, 20).build());
        }
        if (flagNames.length > 0) y += 24;
        // The list starts below the form, 24 px lower when there are flag buttons.
        listTop = y + 4;
        discard = addRenderableWidget(AbmButton.create(Component.literal("Discard"), b -> {
            stopEditing();
            rebuildRows();
        }).bounds(width / 2 - 160, height - 30, 100, 20).build());
        addRenderableWidget(AbmButton.create(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 50, height - 30, 100, 20).build());
        // Restores the text onClose stashed before the prompt replaced this screen, since the
        // rebuilt boxes start empty.
        if (pending != null) {
            for (int i = 0; i < boxes.length; i++) boxes[i].setValue(pending[i]);
            pending = null;
        }
        // refreshForm uses addOrSave, discard and flagButtons, so it must follow their creation.
        refreshForm();
        rebuildRows();
    }

    private void refreshForm() {
        boolean editing = editingIndex >= 0;
        addOrSave.setMessage(Component.literal(editing ? "Save" : "Add"));
        discard.visible = editing;
        discard.active = editing;
        for (int i = 0; i < flagButtons.length; i++) {
            flagButtons[i].setMessage(Component.literal(flagNames[i] + ": " + (flags[i] ? "ON" : "OFF")));
        }
    }

    private String[] formValues() {
        String[] v = new String[boxes.length];
        for (int i = 0; i < boxes.length; i++) v[i] = boxes[i].getValue().trim();
        return v;
    }

    private void addOrSave() {
        // The size check treats an index that no longer fits the list as adding a new entry.
        boolean editing = editingIndex >= 0 && editingIndex < list.size();
        T entry = write(formValues(), flags.clone());
        // write has already set status when it returns null, so the form stays as typed.
        if (entry == null) return;
        // An edited entry keeps its enabled state.
        Boolean wasEnabled = editing ? enabled(list.get(editingIndex)) : null;
        if (wasEnabled != null) setEnabled(entry, wasEnabled);
        // The duplicate check skips the entry being replaced, so saving an edit that keeps the
        // same key is allowed.
        for (int i = 0; i < list.size(); i++) {
            if (i != editingIndex && same(list.get(i), entry)) {
                status = "\"" + label(entry) + "\" is already in the list.";
                return;
            }
        }
        if (editing) list.set(editingIndex, entry);
        else list.add(entry);
        status = (editing ? "Saved " : "Added ") + "\"" + label(entry) + "\".";
        listChanged();
        stopEditing();
        // A new entry lands at the end, so scroll jumps to the last page; e.g. 12 entries with 5
        // visible rows scroll to 7.
        if (!editing) scroll = Math.max(0, list.size() - visibleRows());
        rebuildRows();
    }

    private void listChanged() {
        AbdiksConfig.get().save();
        changed();
    }

    private void beginEditing(int index) {
        editingIndex = index;
        T entry = list.get(index);
        String[] v = values(entry);
        for (int i = 0; i < boxes.length; i++) boxes[i].setValue(v[i]);
        // Cloned so toggling the form never alters the stored entry's flags.
        flags = flags(entry).clone();
        status = "Editing - change it, then Save.";
        refreshForm();
    }

    private void stopEditing() {
        editingIndex = -1;
        // Clearing pending as well keeps a later init from refilling the boxes with abandoned
        // text.
        pending = null;
        for (EditBox b : boxes) b.setValue("");
        flags = new boolean[flagNames.length];
        refreshForm();
    }

    private boolean hasUnsavedEdits() {
        if (editingIndex < 0 || editingIndex >= list.size()) return false;
        T entry = list.get(editingIndex);
        // Form texts are compared after trimming, so spaces added around a value do not count as a
        // change.
        return !Arrays.equals(formValues(), values(entry)) || !Arrays.equals(flags, flags(entry));
    }

    @Override
    public void onClose() {
        if (!hasUnsavedEdits()) {
            minecraft.gui.setScreen(parent);
            return;
        }
        // The prompt replaces this screen and init rebuilds the boxes on return, so the current
        // text is kept here.
        pending = formValues();
        // Both outcomes come back here (the prompt reopens this editor); Done then leaves.
        minecraft.gui.setScreen(new AbmUnsavedChangesScreen(this, "\"" + label(list.get(editingIndex)) + "\"",
                this::addOrSave, this::stopEditing));
    }

    private int visibleRows() {
        // Rows that fit between listTop and 40 px above the bottom, at least one; e.g. height 240
        // with listTop 70 gives (240 - 40 - 70) / 22 = 5.
        return Math.max(1, (height - 40 - listTop) / ROW_H);
    }

    private void rebuildRows() {
        // All row buttons are recreated, since indices, labels and the edit marker can all shift
        // after a change.
        for (Button b : rowButtons) removeWidget(b);
        rowButtons.clear();
        // Clamps scroll into [0, size - visible]; the outer max covers a list shorter than one
        // page.
        scroll = Math.max(0, Math.min(scroll, list.size() - visibleRows()));
        int x = width / 2 - ROW_W / 2;
        for (int i = scroll; i < Math.min(list.size(), scroll + visibleRows()); i++) {
            int index = i;
            T entry = list.get(i);
            int y = listTop + (i - scroll) * ROW_H;
            int labelX = x;
            Boolean on = enabled(entry);
            if (on != null) {
                rowButtons.add(AbmButton.create(Component.literal(on ? "[x]" : "[ ]"), b -> {
                    // on was captured when the row was built, so the click sets the opposite of
                    // what the box shows.
                    setEnabled(entry, !on);
                    listChanged();
                    rebuildRows();
                }).bounds(x, y, 24, 20).build());
                labelX += 28;
            }
            // The row being edited is marked with a leading arrow.
            String text = (index == editingIndex ? "> " : "") + label(entry);
            // The label spans from labelX to 96 px before the row's right end, leaving room for
            // Edit and Delete; its text is trimmed 8 px narrower than the button.
            Button labelButton = AbmButton.create(Component.literal(trimToWidth(text, x + ROW_W - 96 - labelX - 8)), b -> {})
                    .bounds(labelX, y, x + ROW_W - 96 - labelX, 20).build();
            // Inactive, so it draws dimmed and ignores clicks.
            labelButton.active = false;
            rowButtons.add(labelButton);
            rowButtons.add(AbmButton.create(Component.literal("Edit"), b -> {
                beginEditing(index);
                rebuildRows();
            }).bounds(x + ROW_W - 92, y, 44, 20).build());
            rowButtons.add(AbmButton.create(Component.literal("Delete"), b -> {
                // Deleting a row above the edited one shifts it up by one.
                if (editingIndex == index) stopEditing();
                else if (editingIndex > index) editingIndex--;
                // editingIndex was adjusted before the removal so it still points at the same
                // entry: editing 5 and deleting 2 leaves it at 4.
                list.remove(index);
                status = "Removed \"" + label(entry) + "\".";
                listChanged();
                rebuildRows();
            }).bounds(x + ROW_W - 44, y, 44, 20).build());
        }
        // Added in one pass once every row has been built.
        for (Button b : rowButtons) addRenderableWidget(b);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A list that fits on one page passes the wheel on to the base screen.
        if (list.size() <= visibleRows()) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        // Each notch moves three rows; rebuildRows clamps, so scrolling past either end just stops
        // there.
        scroll -= (int) Math.signum(scrollY) * 3;
        rebuildRows();
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        renderAbmBackground(context);
        // Status is always drawn, so an empty status simply shows nothing.
        context.centeredText(font, Component.literal(status), width / 2, HEADER_HEIGHT + 6, 0xFFFFFF55);
        if (list.isEmpty()) {
            context.centeredText(font, Component.literal("The list is empty."), width / 2, listTop + 6, AbmTheme.TEXT_DIM);
        } else if (list.size() > visibleRows()) {
            // The range shown is 1-based: scroll 5 with 5 visible rows of 12 reads 6-10 of 12.
            int last = Math.min(list.size(), scroll + visibleRows());
            context.text(font, Component.literal((scroll + 1) + "-" + last + " of " + list.size() + " (scroll)"),
                    width / 2 + 60, height - 24, AbmTheme.TEXT_DIM);
        }
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    /** Base of the editors for a plain list of names (case-insensitive duplicates refused). */
    abstract static class Strings extends AbmListScreen<String> {
        protected Strings(String title, Screen parent, List<String> list, String hint) {
            // One 220 px field and no flags.
            super(title, parent, list, new String[] {hint}, new int[] {220});
        }

        /** The entry as stored, or null after {@link #fail} when the text is not valid. */
        protected String normalize(String typed) {
            return typed;
        }

        @Override
        protected String[] values(String entry) {
            return new String[] {entry};
        }

        @Override
        protected String write(String[] values, boolean[] flags) {
            // Empty text is refused before normalize ever sees it.
            return values[0].isEmpty() ? fail("Type something first.") : normalize(values[0]);
        }

        @Override
        protected String label(String entry) {
            return entry;
        }

        @Override
        protected boolean same(String a, String b) {
            // Locale.ROOT keeps the case folding the same whatever the user's locale.
            return a.toLowerCase(Locale.ROOT).equals(b.toLowerCase(Locale.ROOT));
        }
    }
}
