/*
 * Edits a caller-supplied list in place. The field takes a username or a UUID: a UUID is stored at
 * once, and a username is resolved on a worker thread and stored once the client thread runs the
 * result. While editingIndex points at an entry, the same field and button replace that entry
 * instead of adding one, and leaving goes through an unsaved-changes prompt. rebuildList recreates
 * a three-button row per entry after each list change, and relayoutRows shows the rows that fit
 * the scroll position.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.chat.MojangIdentity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class ChatNameListEditScreen extends AbmScreen {
    private final ChatDmFilterScreen parent;
    /**
     * Owned by the caller and changed in place; every add, edit and delete writes here and then
     * saves the config, and new entries are stored as UUID.toString() text.
     */
    private final List<String> targetList;

    private EditBox inputField;
    private Button addOrSaveButton;
    private Button discardButton;
    /**
     * -1 while adding; otherwise it is the index in targetList that Save replaces, shifted by
     * Delete so it keeps pointing at the same entry.
     */
    private int editingIndex = -1;
    private Component statusMessage = Component.literal("Enter a username or UUID and hit Add.");

    private static final int BANNER_Y = 22;
    private int listStartY;
    private static final int ROW_HEIGHT = 24;
    private static final int SCROLLBAR_WIDTH = 6;
    private int viewportBottomLimit;
    // at least 1 row is always shown, growing as the screen gets taller
    private int visibleRowCount = 1;
    private int scrollRowOffset = 0; // how many rows are scrolled off the top of the viewport
    private int maxScrollRows = 0;
    private boolean draggingScrollbar = false;

    private String pendingFieldValue; // survives a resize and the unsaved-changes prompt

    public ChatNameListEditScreen(ChatDmFilterScreen parent, String title, List<String> targetList) {
        super(Component.literal(title));
        this.parent = parent;
        this.targetList = targetList;
    }

    @Override
    protected void init() {
        super.init();
        int centerX = this.width / 2;
        int y = 46;

        // A resize rebuilds the field too, so the text typed so far is kept for it.
        if (this.inputField != null && pendingFieldValue == null) snapshotFields();
        this.inputField = new EditBox(this.font, centerX - 150, y, 220, 20, Component.literal("Username or UUID"));
        this.inputField.setMaxLength(64);
        this.addRenderableWidget(this.inputField);
        this.setInitialFocus(this.inputField);

        this.addOrSaveButton = this.addRenderableWidget(
            AbmButton.create(Component.literal(editingIndex >= 0 ? "Save" : "Add"), btn -> addFromField())
                .bounds(centerX + 75, y, 75, 20)
                .build()
        );

        y += 36;
        this.listStartY = y;
        this.viewportBottomLimit = this.height - 40;
        // Counts the rows that fit between the list top and 40 pixels above the bottom; a
        // 240-pixel screen gives (200 - 82) / 24 = 4.
        this.visibleRowCount = Math.max(1, (viewportBottomLimit - listStartY) / ROW_HEIGHT);
        // The scroll position goes back to the top on every init, and rebuildList runs only after
        // listStartY and visibleRowCount are set because relayoutRows places the rows from them.
        this.scrollRowOffset = 0;
        rebuildList();

        this.discardButton = this.addRenderableWidget(AbmButton.create(Component.literal("Discard"), btn -> {
            stopEditing();
            rebuildList();
        }).bounds(this.width / 2 - 160, this.height - 30, 100, 20).build());
        // Discard exists at all times but is shown and clickable only while an entry is being
        // edited.
        this.discardButton.visible = editingIndex >= 0;
        this.discardButton.active = editingIndex >= 0;

        this.addRenderableWidget(AbmButton.create(Component.literal("Done"),
            btn -> leaveOrConfirm(this::closeToParent)
        ).bounds(centerX - 50, this.height - 30, 100, 20).build());

        restoreFieldsIfPending();
    }

    /**
     * Both Done and Escape end here after the unsaved-edit check: the config is saved, the parent
     * is shown, and only then is it told to refresh.
     */
    private void closeToParent() {
        AbdiksConfig.get().save();
        this.minecraft.gui.setScreen(this.parent);
        this.parent.refreshAfterEdit();
    }

    @Override
    public void onClose() {
        leaveOrConfirm(this::closeToParent);
    }

    private void snapshotFields() {
        this.pendingFieldValue = this.inputField.getValue();
    }

    private void restoreFieldsIfPending() {
        if (pendingFieldValue == null) {
            return;
        }
        this.inputField.setValue(pendingFieldValue);
        pendingFieldValue = null;
    }

    /**
     * True only while editing an entry that still exists and the trimmed text differs from it;
     * text typed for a new entry never counts, so leaving then drops it without a prompt.
     */
    private boolean hasUnsavedEdits() {
        if (editingIndex < 0 || editingIndex >= targetList.size()) return false;
        return !this.inputField.getValue().trim().equals(targetList.get(editingIndex));
    }

    private String editingLabel() {
        if (editingIndex >= 0 && editingIndex < targetList.size()) {
            return "\"" + targetList.get(editingIndex) + "\"";
        }
        return "an entry";
    }

    /**
     * Runs leave at once when nothing is pending; otherwise it stores the field text first,
     * because returning from the prompt re-runs init, which rebuilds the field.
     */
    private void leaveOrConfirm(Runnable leave) {
        if (!hasUnsavedEdits()) {
            leave.run();
            return;
        }
        snapshotFields();
        this.minecraft.gui.setScreen(new AbmUnsavedChangesScreen(
            this,
            editingLabel(),
            // Leaves only once the edit is in the list. A looked-up name is saved later and a
            // refused edit not at all, so Save then stays here, where the result shows.
            () -> { addFromField(); if (!hasUnsavedEdits()) leave.run(); },
            () -> { stopEditing(); leave.run(); }
        ));
    }

    /**
     * Out-of-range indexes are ignored, and the field text is replaced by the stored entry; the
     * null checks let this run before init has built the buttons.
     */
    private void beginEditing(int index) {
        if (index < 0 || index >= targetList.size()) return;
        editingIndex = index;
        this.inputField.setValue(targetList.get(index));
        if (this.addOrSaveButton != null) {
            this.addOrSaveButton.setMessage(Component.literal("Save"));
        }
        if (this.discardButton != null) {
            this.discardButton.visible = true;
            this.discardButton.active = true;
        }
        this.statusMessage = Component.literal("Editing - change it, then Save.");
    }

    /**
     * Also drops any kept field text, so a later init does not bring back what was discarded.
     */
    private void stopEditing() {
        editingIndex = -1;
        this.pendingFieldValue = null;
        this.inputField.setValue("");
        if (this.addOrSaveButton != null) {
            this.addOrSaveButton.setMessage(Component.literal("Add"));
        }
        if (this.discardButton != null) {
            this.discardButton.visible = false;
            this.discardButton.active = false;
        }
    }

    private void addFromField() {
        String typed = this.inputField.getValue().trim();
        if (typed.isEmpty()) {
            this.statusMessage = Component.literal("Enter a username or UUID first.");
            return;
        }

        // A bare UUID is added instantly, no lookup needed
        try {
            UUID direct = UUID.fromString(typed);
            addUuid(direct, typed);
            return;
        } catch (IllegalArgumentException ignored) {
            // not a UUID, fall through and treat it as a username
        }

        this.statusMessage = Component.literal("Looking up \"" + typed + "\" ...");
        // The lookup runs off the client thread so the screen keeps drawing, and both outcomes are
        // handed back through Minecraft.execute, so targetList, the widgets and the status change
        // only on the client thread.
        new Thread(() -> {
            try {
                UUID resolved = MojangIdentity.resolveUsername(typed);
                // typed is the text captured when Add was pressed, but editingIndex is read only
                // when addUuid runs, after the lookup returns.
                Minecraft.getInstance().execute(() -> addUuid(resolved, typed));
            } catch (MojangIdentity.IdentityException e) {
                Minecraft.getInstance().execute(() ->
                    this.statusMessage = Component.literal("Couldn't resolve \"" + typed + "\": " + e.getMessage())
                );
            }
        }, "abdiksmod-chat-filter-lookup").start();
    }

    /**
     * The duplicate scan skips the row being edited, so saving an entry unchanged is allowed: with
     * [A, B] and row 0 being edited, A replaces itself while B is refused as already present.
     */
    private void addUuid(UUID uuid, String typedAs) {
        String id = uuid.toString();
        for (int i = 0; i < targetList.size(); i++) {
            if (i != editingIndex && targetList.get(i).equals(id)) {
                this.statusMessage = Component.literal(typedAs + " is already in the list.");
                return;
            }
        }
        if (editingIndex >= 0 && editingIndex < targetList.size()) {
            targetList.set(editingIndex, id);
            this.statusMessage = Component.literal("Saved changes: " + typedAs + ".");
        } else {
            targetList.add(id);
            this.statusMessage = Component.literal("Added " + typedAs + ".");
        }
        AbdiksConfig.get().save();
        stopEditing();
        rebuildList();
    }

    // Keeps track of the buttons in each list row so they can be removed/recreated.
    private final List<Button> rowButtons = new ArrayList<>();

    /**
     * Buttons are kept three per entry in label, edit, delete order, which relayoutRows relies on
     * to find row i at i * 3; each rebuild removes the old ones and creates fresh ones at
     * listStartY.
     */
    private void rebuildList() {
        // remove any previously-built row buttons
        for (Button b : rowButtons) removeWidget(b);
        rowButtons.clear();

        int centerX = this.width / 2;
        for (int i = 0; i < targetList.size(); i++) {
            final int index = i;
            String entry = targetList.get(i);

            Button label = AbmButton.create(Component.literal(entry), btn -> {}).bounds(centerX - 150, listStartY, 190, 20).build();
            label.active = false; // just a display label, not clickable

            Button edit = AbmButton.create(Component.literal("Edit"),  btn -> { beginEditing(index); rebuildList(); })
                .bounds(centerX + 43, listStartY, 55, 20).build();

            Button delete = AbmButton.create(Component.literal("Delete"), btn -> {
                // Keeps editingIndex on the same entry after the removal: editing row 3 while
                // deleting row 1 leaves row 2 being edited, and deleting the edited row ends the
                // edit first.
                if (editingIndex == index) {
                    stopEditing();
                } else if (editingIndex > index) {
                    editingIndex--;
                }
                targetList.remove(index);
                AbdiksConfig.get().save();
                rebuildList();
            }).bounds(centerX + 101, listStartY, 64, 20).build();

            addRenderableWidget(label);
            addRenderableWidget(edit);
            addRenderableWidget(delete);
            rowButtons.add(label);
            rowButtons.add(edit);
            rowButtons.add(delete);
        }
        relayoutRows(targetList.size());
    }

    private void relayoutRows(int rowCount) {
        // With 10 entries and 4 visible rows, up to 6 rows can be scrolled off; the offset is then
        // clamped into 0..maxScrollRows, so wheel moves and list changes cannot leave it outside.
        maxScrollRows = Math.max(0, rowCount - visibleRowCount);
        if (scrollRowOffset > maxScrollRows) scrollRowOffset = maxScrollRows;
        if (scrollRowOffset < 0) scrollRowOffset = 0;

        for (int i = 0; i < rowCount; i++) {
            int screenRow = i - scrollRowOffset;
            // Rows off the page are hidden and made inactive so they take no clicks, and only rows
            // on the page get a new y.
            boolean onPage = screenRow >= 0 && screenRow < visibleRowCount;
            int y = listStartY + screenRow * ROW_HEIGHT;

            Button label = rowButtons.get(i * 3);
            Button edit = rowButtons.get(i * 3 + 1);
            Button delete = rowButtons.get(i * 3 + 2);

            label.visible = onPage;
            edit.visible = onPage;
            edit.active = onPage;
            delete.visible = onPage;
            delete.active = onPage;
            if (onPage) {
                label.setY(y);
                edit.setY(y);
                delete.setY(y);
            }
        }
    }

    private int scrollbarX() {
        return this.width - 8 - SCROLLBAR_WIDTH;
    }

    private int trackHeight() {
        return visibleRowCount * ROW_HEIGHT;
    }

    private boolean withinScrollbarX(double mouseX) {
        int x = scrollbarX();
        return mouseX >= x && mouseX <= x + SCROLLBAR_WIDTH;
    }

    private int thumbHeight() {
        // maxScrollRows + visibleRowCount equals the entry count whenever the scrollbar is shown;
        // 4 visible rows of 10 on a 96-pixel track give a 96 * 4 / 10 = 38 pixel thumb, never less
        // than 10.
        int rowCount = maxScrollRows + visibleRowCount;
        int track = trackHeight();
        return Math.max(10, track * visibleRowCount / Math.max(1, rowCount));
    }

    private int thumbY() {
        int track = trackHeight();
        int thumb = thumbHeight();
        if (maxScrollRows <= 0) return listStartY;
        // Maps the offset linearly onto the free track: offset 3 of 6, with a 96-pixel track and a
        // 38-pixel thumb, puts the thumb top 58 * 3 / 6 = 29 pixels below the list top.
        return listStartY + (track - thumb) * scrollRowOffset / maxScrollRows;
    }

    private void dragScrollbarTo(double mouseY) {
        int track = trackHeight();
        int thumb = thumbHeight();
        int range = track - thumb;
        if (range <= 0 || maxScrollRows <= 0) return;
        // Centres the thumb on the pointer: with the list at 82, the pointer at 120 and a 38-pixel
        // thumb, thumbTop is 19, fraction is 19 / 58, and the offset rounds to 2 of 6.
        double thumbTop = mouseY - listStartY - thumb / 2.0;
        double fraction = thumbTop / range;
        if (fraction < 0) fraction = 0;
        if (fraction > 1) fraction = 1;
        scrollRowOffset = (int) Math.round(fraction * maxScrollRows);
        relayoutRows(targetList.size());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A press inside the track, only when there is something to scroll, starts a drag and is
        // not passed on to the widgets.
        if (maxScrollRows > 0 && withinScrollbarX(event.x())
            && event.y() >= listStartY && event.y() <= listStartY + trackHeight()) {
            draggingScrollbar = true;
            dragScrollbarTo(event.y());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggingScrollbar) {
            dragScrollbarTo(event.y());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScrollRows > 0) {
            // Moves three rows per wheel event whatever its size, upward for a positive scrollY;
            // relayoutRows then clamps the result.
            scrollRowOffset -= (int) Math.signum(scrollY) * 3;
            relayoutRows(targetList.size());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The background and status banner are drawn before the widgets, and the scrollbar after
        // them so it sits on top.
        renderAbmBackground(context);
        context.fill(0, BANNER_Y - 4, this.width, BANNER_Y + 12, 0x90000000);
        context.centeredText(this.font, this.statusMessage, this.width / 2, BANNER_Y, 0xFFFFFF55);

        super.extractRenderState(context, mouseX, mouseY, delta);

        if (maxScrollRows > 0) {
            int x = scrollbarX();
            int track = trackHeight();
            context.fill(x, listStartY, x + SCROLLBAR_WIDTH, listStartY + track, 0x60FFFFFF);
            int thumb = thumbHeight();
            int ty = thumbY();
            context.fill(x, ty, x + SCROLLBAR_WIDTH, ty + thumb, 0xFFCCCCCC);
        }
    }
}
