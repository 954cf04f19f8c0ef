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

/**
 * Edits one list of players (whitelist or blacklist), reached via its button on
 * {@link ChatDmFilterScreen}. Every typed name or UUID is stored as a UUID (see {@link MojangIdentity})
 * rather than as the literal text.
 */
public class ChatNameListEditScreen extends AbmScreen {
    private final ChatDmFilterScreen parent;
    private final List<String> targetList;

    private EditBox inputField;
    private Button addOrSaveButton;
    private Button discardButton;
    /**
     * -1 means the field adds a new entry. Any other value is the index in targetList that Save
     * replaces.
     */
    private int editingIndex = -1;
    private Component statusMessage = Component.literal("Enter a username or UUID and hit Add.");

    private static final int BANNER_Y = HEADER_HEIGHT + 6;
    private int listStartY;

    private static final int ROW_HEIGHT = 24;
    private static final int SCROLLBAR_WIDTH = 6;
    private int viewportBottomLimit;
    private int visibleRowCount = 1;
    private int scrollRowOffset = 0;
    private int maxScrollRows = 0;
    private boolean draggingScrollbar = false;

    /**
     * Holds the field text across a trip to the unsaved-changes screen or a resize. Both run init
     * again, which builds a new, empty EditBox.
     */
    private String pendingFieldValue;

    public ChatNameListEditScreen(ChatDmFilterScreen parent, String title, List<String> targetList) {
        super(Component.literal(title));
        this.parent = parent;
        this.targetList = targetList;
    }

    @Override
    protected void init() {
        super.init();
        // A resize runs init with the old field still holding the text.
        if (this.inputField != null && this.pendingFieldValue == null) snapshotFields();
        int centerX = this.width / 2;
        int y = HEADER_HEIGHT + 30;

        this.inputField = new EditBox(this.font, centerX - 150, y, 220, 20, Component.literal("Username or UUID"));
        this.inputField.setMaxLength(64);
        this.addRenderableWidget(this.inputField);
        this.setInitialFocus(this.inputField);

        // The label depends on editingIndex because init also runs when returning mid-edit.
        this.addOrSaveButton = this.addRenderableWidget(AbmButton.create(Component.literal(editingIndex >= 0 ? "Save" : "Add"), btn -> addFromField())
            .bounds(centerX + 75, y, 75, 20).build());
        y += 36;
        this.listStartY = y;

        // The list viewport is scrolled, never grown, and ends above the footer buttons.
        this.viewportBottomLimit = this.height - 40;
        // visibleRowCount must be set before rebuildList, which uses it to page the rows. For
        // example, height 240 gives (200 - 82) / 24 = 4 rows, and it is never less than 1.
        this.visibleRowCount = Math.max(1, (this.viewportBottomLimit - this.listStartY) / ROW_HEIGHT);
        this.scrollRowOffset = 0;

        rebuildList();

        this.discardButton = this.addRenderableWidget(AbmButton.create(Component.literal("Discard"),
            btn -> {
                stopEditing();
                rebuildList();
            }).bounds(this.width / 2 - 160, this.height - 30, 100, 20).build());
        // Discard is shown and clickable only while an entry is being edited.
        this.discardButton.visible = (editingIndex >= 0);
        this.discardButton.active = (editingIndex >= 0);

        this.addRenderableWidget(AbmButton.create(Component.literal("Done"), btn -> leaveOrConfirm(this::closeToParent))
            .bounds(centerX - 50, this.height - 30, 100, 20).build());

        // This must run after inputField has been recreated above.
        restoreFieldsIfPending();
    }

    private void closeToParent() {
        AbdiksConfig.get().save();
        this.minecraft.gui.setScreen(this.parent);
        // Tell the parent screen to re-read this list's entry count, since its own Edit button label
        // embeds one (e.g. "Edit Whitelist (2)") — stale otherwise.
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
        if (this.pendingFieldValue == null) {
            return;
        }
        this.inputField.setValue(this.pendingFieldValue);
        this.pendingFieldValue = null;
    }

    private boolean hasUnsavedEdits() {
        // editingIndex can point past the end once rows are deleted, so it is range-checked here.
        if (editingIndex < 0 || editingIndex >= targetList.size()) {
            return false;
        }
        // Entries are stored as UUID strings. Typing a username that resolves to the same UUID
        // still counts as unsaved.
        return !inputField.getValue().trim().equals(targetList.get(editingIndex));
    }

    private String editingLabel() {
        if (editingIndex >= 0 && editingIndex < targetList.size()) {
            return "\"" + targetList.get(editingIndex) + "\"";
        }
        return "an entry";
    }

    private void leaveOrConfirm(Runnable leave) {
        if (!hasUnsavedEdits()) {
            leave.run();
            return;
        }
        // Snapshot before leaving, since coming back rebuilds the field empty.
        snapshotFields();
        // Save runs addFromField and leaves once the edit is applied. A raw UUID is applied at
        // once; a username lookup finishes on its own thread, so Save then stays here, where the
        // lookup's result shows.
        this.minecraft.gui.setScreen(new AbmUnsavedChangesScreen(this, editingLabel(),
            () -> {
                addFromField();
                if (!hasUnsavedEdits()) leave.run();
            },
            () -> {
                stopEditing();
                leave.run();
            }));
    }

    private void beginEditing(int index) {
        // Out-of-range indices are ignored.
        if (index < 0 || index >= targetList.size()) {
            return;
        }
        editingIndex = index;
        inputField.setValue(targetList.get(index));
        if (addOrSaveButton != null) {
            addOrSaveButton.setMessage(Component.literal("Save"));
        }
        if (discardButton != null) {
            discardButton.visible = true;
            discardButton.active = true;
        }
        statusMessage = Component.literal("Editing - change it, then Save (a UUID stays; a username is looked up).");
    }

    private void stopEditing() {
        editingIndex = -1;
        // Clearing the snapshot stops a later init from restoring discarded text.
        pendingFieldValue = null;
        inputField.setValue("");
        if (addOrSaveButton != null) {
            addOrSaveButton.setMessage(Component.literal("Add"));
        }
        if (discardButton != null) {
            discardButton.visible = false;
            discardButton.active = false;
        }
    }

    /**
     * Resolves whatever's in the field (a raw UUID via {@link UUID#fromString}, or a username via a
     * blocking lookup on a background thread — see {@link MojangIdentity}), then hands it to
     * {@link #addUuid(UUID, String, int)} on the client thread.
     */
    private void addFromField() {
        String typed = inputField.getValue().trim();
        if (typed.isEmpty()) {
            statusMessage = Component.literal("Enter a username or UUID first.");
            return;
        }
        try {
            // A raw UUID is handled right away on the client thread, no lookup needed.
            UUID direct = UUID.fromString(typed);
            addUuid(direct, typed, editingIndex);
            return;
        } catch (IllegalArgumentException ignored) {
            // Not a UUID — fall through to a username lookup.
        }
        statusMessage = Component.literal("Looking up \"" + typed + "\" ...");
        // The entry being edited when Add/Save was clicked (null when adding). The lookup applies
        // to it, found again by value when it ends, not to a row opened for editing meanwhile.
        String editedEntry = editingIndex >= 0 && editingIndex < targetList.size() ? targetList.get(editingIndex) : null;
        // The lookup blocks, so it runs off the client thread. The list and widgets are only
        // touched inside Minecraft.execute.
        new Thread(() -> {
            try {
                UUID resolved = MojangIdentity.resolveUsername(typed);
                Minecraft.getInstance().execute(() -> addUuid(resolved, typed, targetList.indexOf(editedEntry)));
            } catch (MojangIdentity.IdentityException e) {
                Minecraft.getInstance().execute(() ->
                    statusMessage = Component.literal("Couldn't resolve \"" + typed + "\": " + e.getMessage()));
            }
        }, "abdiksmod-chat-filter-lookup").start();
    }

    /**
     * Shared by both the direct-UUID and looked-up-username paths above — dedupes/saves on the client
     * thread. {@code index} is the row the entry replaces, or -1 to add it.
     */
    private void addUuid(UUID uuid, String typedAs, int index) {
        String id = uuid.toString();
        for (int i = 0; i < targetList.size(); i++) {
            // The row being replaced is skipped, so saving it unchanged is not reported as a
            // duplicate.
            if (i == index) {
                continue;
            }
            if (targetList.get(i).equals(id)) {
                statusMessage = Component.literal(typedAs + " is already in the list.");
                return;
            }
        }
        // If index is not in range, the entry is appended instead.
        if (index >= 0 && index < targetList.size()) {
            targetList.set(index, id);
            statusMessage = Component.literal("Saved changes: " + typedAs + ".");
        } else {
            targetList.add(id);
            statusMessage = Component.literal("Added " + typedAs + ".");
        }
        AbdiksConfig.get().save();
        // A row opened for editing while a lookup ran stays open.
        if (index == editingIndex) {
            stopEditing();
        }
        rebuildList();
    }

    private final List<Button> rowButtons = new ArrayList<>();

    private void rebuildList() {
        // rowButtons holds one triple per entry in the order label, edit, delete. relayoutRows
        // depends on that order through i * 3.
        for (Button b : rowButtons) {
            this.removeWidget(b);
        }
        rowButtons.clear();

        int centerX = this.width / 2;
        for (int i = 0; i < targetList.size(); i++) {
            String entry = targetList.get(i);
            // Each row captures its own index. Every change to the list rebuilds all rows, so the
            // captured indices stay in step.
            final int index = i;

            Button label = AbmButton.create(Component.literal(entry), btn -> {
            }).bounds(centerX - 150, listStartY, 190, 20).build();
            // The label is display only; its click handler does nothing.
            label.active = false;

            Button edit = AbmButton.create(Component.literal("Edit"), btn -> {
                beginEditing(index);
                rebuildList();
            }).bounds(centerX + 43, listStartY, 55, 20).build();

            Button delete = AbmButton.create(Component.literal("Delete"), btn -> {
                // Deleting an earlier row shifts the edited row down by one. For example, editing
                // index 3 and deleting 1 leaves editingIndex at 2.
                if (editingIndex == index) {
                    stopEditing();
                } else if (editingIndex > index) {
                    editingIndex--;
                }
                // This is List.remove(int), removing by position, not by value.
                targetList.remove(index);
                AbdiksConfig.get().save();
                rebuildList();
            }).bounds(centerX + 101, listStartY, 64, 20).build();

            this.addRenderableWidget(label);
            this.addRenderableWidget(edit);
            this.addRenderableWidget(delete);
            rowButtons.add(label);
            rowButtons.add(edit);
            rowButtons.add(delete);
        }

        relayoutRows(targetList.size());
    }

    private void relayoutRows(int rowCount) {
        // For example, 10 entries with 4 visible rows give maxScrollRows 6. The offset is clamped
        // into 0..6 because the list may have shrunk.
        maxScrollRows = Math.max(0, rowCount - visibleRowCount);
        if (scrollRowOffset > maxScrollRows) {
            scrollRowOffset = maxScrollRows;
        }
        if (scrollRowOffset < 0) {
            scrollRowOffset = 0;
        }

        for (int i = 0; i < rowCount; i++) {
            int screenRow = i - scrollRowOffset;
            boolean onPage = screenRow >= 0 && screenRow < visibleRowCount;
            // Off-page rows keep their old y; they are hidden and made inactive instead.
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
        // The bar sits 8 px in from the right edge.
        return this.width - 8 - SCROLLBAR_WIDTH;
    }

    /** The scrollbar track spans the visible rows. */
    private int trackHeight() {
        return visibleRowCount * ROW_HEIGHT;
    }

    private boolean withinScrollbarX(double mouseX) {
        int x = scrollbarX();
        return mouseX >= x && mouseX <= x + SCROLLBAR_WIDTH;
    }

    private int thumbHeight() {
        int rowCount = maxScrollRows + visibleRowCount;
        int track = trackHeight();
        // The thumb is scaled by visible / total rows, with a minimum of 10 px. For example, a 96
        // px track with 4 of 10 rows gives 38 px.
        return Math.max(10, track * visibleRowCount / Math.max(1, rowCount));
    }

    private int thumbY() {
        int track = trackHeight();
        int thumb = thumbHeight();
        // With nothing to scroll, the thumb rests at the top.
        if (maxScrollRows <= 0) {
            return listStartY;
        }
        // For example, a track of 96, a thumb of 38 and offset 3 of 6 put the thumb at listStartY
        // + 29.
        return listStartY + (track - thumb) * scrollRowOffset / maxScrollRows;
    }

    private void dragScrollbarTo(double mouseY) {
        int track = trackHeight();
        int thumb = thumbHeight();
        int range = track - thumb;
        if (range <= 0 || maxScrollRows <= 0) {
            return;
        }
        // Keeps the cursor on the thumb's middle. The fraction is clamped to 0..1 and rounded to
        // the nearest row.
        double thumbTop = mouseY - listStartY - thumb / 2.0;
        double fraction = thumbTop / range;
        if (fraction < 0.0) fraction = 0.0;
        if (fraction > 1.0) fraction = 1.0;
        scrollRowOffset = (int) Math.round(fraction * maxScrollRows);
        relayoutRows(targetList.size());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A click inside the track starts a drag and jumps the thumb there. Clicks anywhere else
        // go to the widgets.
        if (maxScrollRows > 0
                && withinScrollbarX(event.x())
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
        // Scrolling works anywhere on the screen, not only over the list.
        if (maxScrollRows > 0) {
            // Moves three rows per notch whatever the wheel's magnitude; positive scrollY moves
            // toward the top. relayoutRows clamps the result.
            scrollRowOffset -= (int) Math.signum(scrollY) * 3;
            relayoutRows(targetList.size());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        this.renderAbmBackground(context);

        // A 16 px dark band behind the status text.
        context.fill(0, BANNER_Y - 4, this.width, BANNER_Y + 12, 0x90000000);
        context.centeredText(this.font, statusMessage, this.width / 2, BANNER_Y, 0xFFFFFF55);
        super.extractRenderState(context, mouseX, mouseY, delta);

        // Drawn after the widgets so the scrollbar sits on top of them.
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
