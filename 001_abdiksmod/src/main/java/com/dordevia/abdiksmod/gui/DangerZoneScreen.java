package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.accessor.DungeonState;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.DangerZone;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Manage named danger zones (each = a 3D region between two corner points).
 * Enter the two corner points by hand, or import zones from a share code.
 */
public class DangerZoneScreen extends AbmScreen {

    /**
     * Screen shown again when Done or Escape leaves, directly or after the unsaved-changes prompt.
     */
    private final Screen parent;

    // Form fields for a new zone
    private EditBox nameField, minXField, minYField, minZField, maxXField, maxYField, maxZField;
    private EditBox islandField, floorField;
    private EditBox shareCodeField;

    private Component statusMessage = Component.literal("Enter a name and two points, then Add Zone.");

    private static final int BANNER_Y = 22;
    private static final int ROW_HEIGHT = 24;
    private static final int SCROLLBAR_WIDTH = 6;

    // Scroll state for the zone list.
    private int viewportBottomLimit;
    /**
     * Starts at 1 and is recomputed in init, which never lets it fall below 1.
     */
    private int visibleRowCount = 1;
    private int scrollRowOffset = 0;
    private int maxScrollRows = 0;
    private boolean draggingScrollbar = false;

    // Y positions of the static labels, captured at init so the label draws in
    // extractRenderState and the scrollbar use the same layout.
    private int point1LabelY, point2LabelY, scopeLabelY, zoneListStartY;

    private Button discardButton;

    /**
     * Snapshot of all 9 edit-field values taken before the unsaved-changes prompt
     * opens, restored into the rebuilt fields when this screen is shown again.
     */
    private String[] pendingFieldValues;

    private static final int BUTTONS_PER_ROW = 3; // [toggle] [Edit] [Delete]

    public DangerZoneScreen(Screen parent) {
        super(Component.literal("Danger Zones"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        int cx = width / 2;
        int y = 46;

        // Name on its own row.
        nameField = new EditBox(font, cx - 150, y, 300, 20, Component.literal("Zone name"));
        nameField.setMaxLength(64);
        nameField.setValue("");
        addRenderableWidget(nameField);
        setInitialFocus(nameField);
        y += 28;

        // Each group is a label row + a single row of fields.
        int p1 = y; y += 12; int r1 = y;
        // fw must match the 60-pixel width hardcoded in coord(), or the three coordinate boxes
        // overlap or drift apart.
        int fw = 60, gap = 6;
        minXField = coord(cx - 150, r1, "X1");
        minYField = coord(cx - 150 + fw + gap, r1, "Y1");
        minZField = coord(cx - 150 + (fw + gap) * 2, r1, "Z1");
        y += 28;

        int p2 = y; y += 12; int r2 = y;
        maxXField = coord(cx - 150, r2, "X2");
        maxYField = coord(cx - 150 + fw + gap, r2, "Y2");
        maxZField = coord(cx - 150 + (fw + gap) * 2, r2, "Z2");
        y += 36;

        int sc = y; y += 12; int scopeRow = y;
        islandField = new EditBox(font, cx - 150, scopeRow, 150, 20, Component.literal("Island (blank = anywhere)"));
        islandField.setMaxLength(64);
        addRenderableWidget(islandField);
        floorField = new EditBox(font, cx - 150 + 150 + 6, scopeRow, 60, 20, Component.literal("Floor"));
        floorField.setMaxLength(8);
        addRenderableWidget(floorField);
        addRenderableWidget(AbmButton.create(Component.literal("Use Current"), b -> useCurrentLocation())
                .bounds(cx - 150 + 150 + 6 + 60 + 6, scopeRow, 100, 20).build());
        y += 36;

        int addRow = y;
        // Built with the label matching the current edit state.
        addOrSaveButton = addRenderableWidget(AbmButton.create(
                Component.literal(editingIndex >= 0 ? "Save Changes" : "Add Zone"),
                b -> addZoneFromFields()).bounds(cx - 75, addRow, 150, 20).build());
        y += 36;

        int shareRow = y;
        shareCodeField = new EditBox(font, cx - 150, shareRow, 220, 20, Component.literal("Share code"));
        shareCodeField.setMaxLength(4096);
        // Prefilled with the current list so the code can be copied without pressing Copy.
        shareCodeField.setValue(buildShareCode());
        addRenderableWidget(shareCodeField);

        addRenderableWidget(AbmButton.create(Component.literal("Copy"), b -> {
            // Rebuilt before copying, so the clipboard gets the current list even if the box text
            // was edited by hand. The clipboard takes the code itself, which the box cuts at its
            // 4096 characters.
            String code = buildShareCode();
            shareCodeField.setValue(code);
            minecraft.keyboardHandler.setClipboard(code);
            statusMessage = Component.literal("Copied share code - send it to others.");
        }).bounds(cx + 75, shareRow, 70, 20).build());

        addRenderableWidget(AbmButton.create(Component.literal("Import"), b -> {
            // Imported zones are appended to the list, never replacing existing ones, and the
            // config is saved only when at least one zone parsed.
            int added = importShareCode(shareCodeField.getValue());
            if (added > 0) {
                AbdiksConfig.get().save();
                statusMessage = Component.literal("Imported " + added + " zone(s).");
                rebuildZoneList();
            } else {
                statusMessage = Component.literal("No valid zones found in that code.");
            }
        }).bounds(cx + 150, shareRow, 70, 20).build());
        y += 36;

        // The list scrolls within whatever vertical space remains above the
        // bottom Discard/Done buttons.
        zoneListStartY = y;
        viewportBottomLimit = height - 40; // leaves room for the Discard/Done row
        // Example: with list rows starting at y 282 and height 480, the limit is 440 and (440 -
        // 282) / 24 gives 6 visible rows. The floor of 1 keeps the scroll maths dividing by a
        // positive row count on tiny windows.
        visibleRowCount = Math.max(1, (viewportBottomLimit - zoneListStartY) / ROW_HEIGHT);
        scrollRowOffset = 0;

        rebuildZoneList();

        // Captured now, before extractRenderState ever runs, so the label text
        // draws at the exact rows the widgets above were laid out at.
        this.point1LabelY = p1;
        this.point2LabelY = p2;
        this.scopeLabelY = sc;

        // "Discard" cancels an in-progress edit without saving anything. Hidden
        // (not just inactive) when nothing is being edited.
        discardButton = addRenderableWidget(AbmButton.create(Component.literal("Discard"), b -> {
            stopEditing();
            rebuildAfterDiscard();
        }).bounds(width / 2 - 160, height - 30, 100, 20).build());
        // Follows editingIndex because init can run while an edit is still open.
        discardButton.visible = editingIndex >= 0;
        discardButton.active = editingIndex >= 0;
        addRenderableWidget(AbmButton.create(Component.literal("Done"),
                b -> leaveOrConfirm(() -> minecraft.gui.setScreen(parent))).bounds(cx - 50, height - 30, 100, 20).build());

        // Must run last so the restored text overwrites the blank values the fresh fields were
        // created with.
        restoreFieldsIfPending();
    }

    private EditBox coord(int x, int y, String hint) {
        EditBox f = new EditBox(font, x, y, 60, 20, Component.literal(hint));
        f.setMaxLength(20);
        addRenderableWidget(f);
        return f;
    }

    /** Load an existing zone's values into the form so it can be edited in place. */
    private void beginEditing(int index) {
        List<DangerZone> zones = AbdiksConfig.get().dangerZones;
        // A stale or out-of-range index is ignored and leaves the form unchanged.
        if (index < 0 || index >= zones.size()) return;
        DangerZone z = zones.get(index);
        editingIndex = index;
        if (discardButton != null) { discardButton.visible = true; discardButton.active = true; }
        nameField.setValue(z.name == null ? "" : z.name);
        minXField.setValue(String.valueOf(z.minX));
        minYField.setValue(String.valueOf(z.minY));
        minZField.setValue(String.valueOf(z.minZ));
        maxXField.setValue(String.valueOf(z.maxX));
        maxYField.setValue(String.valueOf(z.maxY));
        maxZField.setValue(String.valueOf(z.maxZ));
        islandField.setValue(z.island == null ? "" : z.island);
        floorField.setValue(z.floor == null ? "" : z.floor);
        statusMessage = Component.literal("Editing \"" + z.name + "\" - change the fields, then Save Changes.");
        if (addOrSaveButton != null) addOrSaveButton.setMessage(Component.literal("Save Changes"));
    }

    private void rebuildAfterDiscard() {
        rebuildZoneList();
        if (discardButton != null) { discardButton.visible = false; discardButton.active = false; }
    }

    // ================= Unsaved changes prompt =================

    /** The 9 editor fields, in the order {@link #pendingFieldValues} relies on. */
    private EditBox[] editFields() {
        return new EditBox[] {
                nameField, minXField, minYField, minZField, maxXField, maxYField, maxZField, islandField, floorField };
    }

    private void snapshotFields() {
        EditBox[] f = editFields();
        pendingFieldValues = new String[f.length];
        for (int i = 0; i < f.length; i++) pendingFieldValues[i] = f[i].getValue();
    }

    private void restoreFieldsIfPending() {
        if (pendingFieldValues == null) return;
        EditBox[] f = editFields();
        // Bounded by both lengths so a snapshot of a different size cannot overrun either array.
        for (int i = 0; i < f.length && i < pendingFieldValues.length; i++) f[i].setValue(pendingFieldValues[i]);
        pendingFieldValues = null;
    }

    /**
     * Escape and the Done button both go through {@link #leaveOrConfirm}: if an
     * open edit holds unsaved changes, prompt to save or discard first.
     */
    @Override
    public void onClose() {
        leaveOrConfirm(() -> minecraft.gui.setScreen(parent));
    }

    private static String describeEntry(DangerZone e) {
        String n = e.name;
        return (n != null && !n.isBlank()) ? n : "an entry";
    }

    private static boolean coordChanged(EditBox box, double current) {
        Double typed = parseOrNull(box.getValue());
        // Values within 1e-4 count as unchanged, so "5" and "5.0" match; text that does not parse
        // counts as changed.
        return typed == null || Math.abs(typed - current) > 1e-4;
    }

    /**
     * True if an open edit (editingIndex) has any field that no longer matches
     * its stored zone. Read live from the form.
     */
    private boolean hasUnsavedEdits() {
        List<DangerZone> all = AbdiksConfig.get().dangerZones;
        // With no edit open, or an index past the end of the list, there is nothing to lose.
        if (editingIndex < 0 || editingIndex >= all.size()) return false;
        DangerZone z = all.get(editingIndex);
        // Trimmed form text is compared with the stored value, and a null stored value matches a
        // blank field.
        if (!nameField.getValue().trim().equals(z.name == null ? "" : z.name)) return true;
        if (!islandField.getValue().trim().equals(z.island == null ? "" : z.island)) return true;
        if (!floorField.getValue().trim().equals(z.floor == null ? "" : z.floor)) return true;
        return coordChanged(minXField, z.minX) || coordChanged(minYField, z.minY)
                || coordChanged(minZField, z.minZ) || coordChanged(maxXField, z.maxX)
                || coordChanged(maxYField, z.maxY) || coordChanged(maxZField, z.maxZ);
    }

    private String editingLabel() {
        List<DangerZone> all = AbdiksConfig.get().dangerZones;
        if (editingIndex >= 0 && editingIndex < all.size()) {
            return "\"" + describeEntry(all.get(editingIndex)) + "\"";
        }
        return "an entry";
    }

    /** Leave now, or — if the open edit has unsaved changes — prompt first. */
    private void leaveOrConfirm(Runnable leave) {
        if (!hasUnsavedEdits()) { leave.run(); return; }
        // Snapshot first: showing the prompt and coming back re-runs init, which rebuilds every
        // field empty, and restoreFieldsIfPending refills them from this array.
        snapshotFields();
        // The save path commits the form through addZoneFromFields and the discard path drops the
        // edit; leave runs afterwards, after a save only if it succeeded. A failed save stays here,
        // where its status message shows.
        minecraft.gui.setScreen(new AbmUnsavedChangesScreen(this, editingLabel(),
                () -> { addZoneFromFields(); if (!hasUnsavedEdits()) leave.run(); },
                () -> { stopEditing(); leave.run(); }));
    }

    /**
     * Drop any in-progress edit without saving: index back to -1, the Save
     * button back to "Add Zone", Discard hidden, and the form fields cleared so
     * a fresh zone can be entered.
     */
    private void stopEditing() {
        editingIndex = -1;
        // Cleared so a later init does not refill the form with the abandoned edit.
        pendingFieldValues = null;
        nameField.setValue("");
        minXField.setValue(""); minYField.setValue(""); minZField.setValue("");
        maxXField.setValue(""); maxYField.setValue(""); maxZField.setValue("");
        islandField.setValue(""); floorField.setValue("");
        if (addOrSaveButton != null) addOrSaveButton.setMessage(Component.literal("Add Zone"));
        if (discardButton != null) { discardButton.visible = false; discardButton.active = false; }
    }

    private void useCurrentLocation() {
        String island = DungeonState.currentArea();
        // A null area means the location is not known yet; both scope fields are then left as they
        // were.
        if (island == null) {
            statusMessage = Component.literal("Current location not known yet - wait a moment and try again.");
            return;
        }
        islandField.setValue(island);
        String floor = DungeonState.currentFloor();
        floorField.setValue(floor != null ? floor : "");
    }

    /** {@code -1} = adding a new zone, otherwise the index of the zone being edited in place. */
    private int editingIndex = -1;
    private Button addOrSaveButton;

    private void addZoneFromFields() {
        String name = nameField.getValue().trim();
        if (name.isEmpty()) { statusMessage = Component.literal("Enter a zone name first."); return; }
        Double mnX = parseOrNull(minXField.getValue()), mnY = parseOrNull(minYField.getValue()), mnZ = parseOrNull(minZField.getValue());
        Double mxX = parseOrNull(maxXField.getValue()), mxY = parseOrNull(maxYField.getValue()), mxZ = parseOrNull(maxZField.getValue());
        if (mnX == null || mnY == null || mnZ == null || mxX == null || mxY == null || mxZ == null) {
            statusMessage = Component.literal("All 6 coordinates must be numbers.");
            return;
        }
        String island = islandField.getValue().trim();
        String floor = floorField.getValue().trim();

        List<DangerZone> zones = AbdiksConfig.get().dangerZones;
        // If editingIndex no longer points inside the list, the form is added as a new zone
        // instead.
        boolean editing = editingIndex >= 0 && editingIndex < zones.size();
        if (editing) {
            // Update the zone in place — preserves its enabled flag and its position in the list.
            DangerZone z = zones.get(editingIndex);
            z.name = name;
            // Min and max are taken per axis, so the two points may be entered in either order.
            z.minX = Math.min(mnX, mxX); z.minY = Math.min(mnY, mxY); z.minZ = Math.min(mnZ, mxZ);
            z.maxX = Math.max(mnX, mxX); z.maxY = Math.max(mnY, mxY); z.maxZ = Math.max(mnZ, mxZ);
            z.island = island.isEmpty() ? null : island;
            z.floor = floor.isEmpty() ? null : floor;
        } else {
            DangerZone zone = new DangerZone(name, mnX, mnY, mnZ, mxX, mxY, mxZ);
            zone.island = island.isEmpty() ? null : island;
            zone.floor = floor.isEmpty() ? null : floor;
            zones.add(zone);
        }
        AbdiksConfig.get().save();
        statusMessage = Component.literal((editing ? "Saved changes to: " : "Added zone: ") + name);
        // Resets the form and button label after every successful add or save.
        stopEditing();
        rebuildZoneList();
    }

    private static Double parseOrNull(String s) {
        // Surrounding spaces are ignored; anything Double.parseDouble rejects gives null.
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    // ================= Share codes =================

    private String buildShareCode() {
        List<DangerZone> zones = AbdiksConfig.get().dangerZones;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < zones.size(); i++) {
            if (i > 0) sb.append(" | ");
            sb.append(zones.get(i).toShareCode());
        }
        return sb.toString();
    }

    private int importShareCode(String code) {
        int added = 0;
        // The bar is escaped because split takes a regex, where a bare | means alternation. Parts
        // that fromShareCode rejects are skipped, not fatal.
        for (String part : code.split("\\|")) {
            DangerZone z = DangerZone.fromShareCode(part);
            if (z != null) { AbdiksConfig.get().dangerZones.add(z); added++; }
        }
        return added;
    }

    // ================= Zone list =================

    // Buttons currently attached to the zone list, rebuilt whenever the list changes.
    private final List<Button> zoneRowButtons = new ArrayList<>();

    /** Removes and re-adds only the zone-list rows (not the whole dialog). */
    private void rebuildZoneList() {
        // Destroy the old rows — different list length = different row count, can't recycle them.
        for (Button b : zoneRowButtons) removeWidget(b);
        zoneRowButtons.clear();

        List<DangerZone> zones = AbdiksConfig.get().dangerZones;
        for (int i = 0; i < zones.size(); i++) {
            DangerZone z = zones.get(i);
            int index = i; // effectively final capture for the edit/delete lambdas
            Button toggle = AbmButton.create(Component.literal((z.enabled ? "[x] " : "[ ] ") + z.name), b -> {
                z.enabled = !z.enabled; AbdiksConfig.get().save(); rebuildZoneList();
            }).bounds(width / 2 - 150, zoneListStartY, 155, 20).build();
            Button edit = AbmButton.create(Component.literal("Edit"), b -> {
                beginEditing(index);
                rebuildZoneList();
            }).bounds(width / 2 + 10, zoneListStartY, 65, 20).build();
            Button delete = AbmButton.create(Component.literal("Delete"), b -> {
                // Keep the active edit pointed at the same zone it started on — shift
                // it down if a zone above it was removed, stop editing if that was
                // the zone being edited.
                if (editingIndex == index) stopEditing();
                else if (editingIndex > index) editingIndex--;
                // Indexes are adjusted before the removal; rebuildZoneList then recreates every
                // row so the captured indexes match the shortened list.
                zones.remove(index);
                AbdiksConfig.get().save();
                rebuildZoneList();
            }).bounds(width / 2 + 80, zoneListStartY, 70, 20).build();
            addRenderableWidget(toggle);
            addRenderableWidget(delete);
            addRenderableWidget(edit);
            // relayoutRows reads this list as toggle, edit, delete per row at i * BUTTONS_PER_ROW
            // + c, so the count and order here must match BUTTONS_PER_ROW, whatever order the
            // widgets were added in.
            zoneRowButtons.add(toggle); zoneRowButtons.add(edit); zoneRowButtons.add(delete);
        }
        relayoutRows(zones.size());

        // Keep the share code box in sync with whatever just changed.
        if (shareCodeField != null) shareCodeField.setValue(buildShareCode());
    }

    /** Clamps {@link #scrollRowOffset} and shows/positions only the visible window of rows. */
    private void relayoutRows(int total) {
        // Example: 10 zones with 6 visible rows gives 4; with fewer zones than rows it is 0 and no
        // scrollbar is drawn.
        maxScrollRows = Math.max(0, total - visibleRowCount);
        // Clamped here because wheel scrolling can push the offset past either end and a delete
        // can shrink the list under it.
        if (scrollRowOffset > maxScrollRows) scrollRowOffset = maxScrollRows;
        if (scrollRowOffset < 0) scrollRowOffset = 0;

        for (int i = 0; i < total; i++) {
            int visibleIndex = i - scrollRowOffset;
            boolean inView = visibleIndex >= 0 && visibleIndex < visibleRowCount;
            int y = zoneListStartY + visibleIndex * ROW_HEIGHT;
            for (int c = 0; c < BUTTONS_PER_ROW; c++) {
                Button w = zoneRowButtons.get(i * BUTTONS_PER_ROW + c);
                w.visible = inView;
                w.active = inView;
                // Rows outside the window keep a stale Y but are invisible and inactive, so they
                // draw nothing and take no clicks.
                if (inView) w.setY(y);
            }
        }
    }

    // ================= Scrollbar (only drawn when scrolling is needed) =================

    private int scrollbarX() { return width - 8 - SCROLLBAR_WIDTH; }

    private int trackHeight() { return visibleRowCount * ROW_HEIGHT; }

    private boolean withinScrollbarX(double mouseX) {
        int sbx = scrollbarX();
        return mouseX >= sbx && mouseX <= sbx + SCROLLBAR_WIDTH;
    }

    private int thumbHeight() {
        int total = maxScrollRows + visibleRowCount;
        int track = trackHeight();
        // Thumb length is proportional to the visible share of rows, at least 10 pixels. Example:
        // a 144-pixel track showing 6 of 10 rows gives 144 * 6 / 10 = 86.
        return Math.max(10, track * visibleRowCount / Math.max(1, total));
    }

    private int thumbY() {
        int track = trackHeight();
        int thumb = thumbHeight();
        if (maxScrollRows <= 0) return zoneListStartY;
        // Example: offset 2 of 4 with track 144 and thumb 86 places the thumb 58 * 2 / 4 = 29
        // pixels below the track top.
        return zoneListStartY + (track - thumb) * scrollRowOffset / maxScrollRows;
    }

    private void dragScrollbarTo(double mouseY) {
        int track = trackHeight();
        int thumb = thumbHeight();
        int travel = track - thumb;
        // No travel means the thumb fills the track, and returning here also avoids dividing by
        // zero.
        if (travel <= 0 || maxScrollRows <= 0) return;
        // The thumb is centred on the cursor; t is clamped to 0..1 and rounded to the nearest row.
        double t = (mouseY - zoneListStartY - thumb / 2.0) / travel;
        if (t < 0) t = 0;
        if (t > 1) t = 1;
        scrollRowOffset = (int) Math.round(t * maxScrollRows);
        relayoutRows(AbdiksConfig.get().dangerZones.size());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only a press inside the track while scrolling is possible starts a drag; other clicks go
        // to the widgets.
        if (maxScrollRows > 0 && withinScrollbarX(event.x()) && event.y() >= zoneListStartY && event.y() <= zoneListStartY + trackHeight()) {
            draggingScrollbar = true;
            dragScrollbarTo(event.y());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggingScrollbar) { dragScrollbarTo(event.y()); return true; }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Consumes the release that ends a drag so no widget underneath reacts to it.
        if (draggingScrollbar) { draggingScrollbar = false; return true; }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horzAmount, double vertAmount) {
        if (maxScrollRows > 0) {
            // signum makes every wheel event move exactly 3 rows regardless of its magnitude;
            // scrolling up gives a positive amount and lowers the offset. relayoutRows clamps the
            // result.
            scrollRowOffset -= (int) Math.signum(vertAmount) * 3; // scroll 3 rows per wheel notch
            relayoutRows(AbdiksConfig.get().dangerZones.size());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horzAmount, vertAmount);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        renderAbmBackground(context);
        // Dark banner behind the status line — keeps it legible over the background.
        context.fill(0, BANNER_Y - 4, width, BANNER_Y + 12, 0x90000000);
        context.centeredText(font, statusMessage, width / 2, BANNER_Y, 0xFFFFFF55);

        int cx = width / 2;
        context.text(font, Component.literal("Point 1 (X, Y, Z):"), cx - 150, point1LabelY, 0xFFAAAAAA);
        context.text(font, Component.literal("Point 2 (X, Y, Z):"), cx - 150, point2LabelY, 0xFFAAAAAA);
        context.text(font, Component.literal("Island / Floor (optional):"), cx - 150, scopeLabelY, 0xFFAAAAAA);
        // Widgets are drawn after the banner and labels so they sit on top, and the scrollbar is
        // drawn afterwards so nothing covers it.
        super.extractRenderState(context, mouseX, mouseY, delta);

        if (maxScrollRows > 0) {
            int sbx = scrollbarX();
            int track = trackHeight();
            context.fill(sbx, zoneListStartY, sbx + SCROLLBAR_WIDTH, zoneListStartY + track, 0x60FFFFFF);
            int thumb = thumbHeight();
            int thumbTop = thumbY();
            context.fill(sbx, thumbTop, sbx + SCROLLBAR_WIDTH, thumbTop + thumb, 0xFFCCCCCC);
        }
    }
}
