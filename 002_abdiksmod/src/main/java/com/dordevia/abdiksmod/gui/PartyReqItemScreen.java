/*
 * Lets the user edit the item requirements of one party-requirement preset, picked by its index in
 * the config's preset list. Input fields feed addOrSave, which either fills a new requirement or
 * overwrites the row picked with Edit, then saves the config, clears the fields and rebuilds the
 * row buttons. The list scrolls by wheel or by dragging a scrollbar; both change scrollRowOffset
 * and call rebuildRows, and the render pass draws the labels for the same window of rows. Leaving
 * with typed text goes through an unsaved-changes confirmation; the field contents are snapshotted
 * first and put back when init runs again on return.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.partyreq.PartyReqPreset;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class PartyReqItemScreen extends AbmScreen {
    /**
     * Screen shown again when this one is left, whether by Done, close or a missing preset.
     */
    private final Screen parent;
    /**
     * Looked up again on every preset() call, so a preset removed from the config gives null
     * rather than a stale object.
     */
    private final int presetIndex;
    private EditBox itemNamesField;
    private EditBox ultimatesField;
    private EditBox reforgesField;
    private EditBox starsField, masterStarsField, ultimateLevelField;
    private Button addOrSaveButton;

    // Index of the existing row being edited, or -1 if we're adding a new one.
    private int editingIndex = -1;
    /**
     * Starts as usage help and is replaced with feedback after each add, save or edit.
     */
    private Component statusMessage = Component.literal(
            "Empty field = any. Commas separate alternatives. \"Wither blade\" accepts all four.");

    private static final int ROW_HEIGHT = 22; // 18px button + 4px spacing
    private static final int LABEL_GAP = 16;
    private static final int ROW_LABEL_MAX_WIDTH = 204; // leaves room for the Edit/Del buttons at rightEdge-100..rightEdge
    /**
     * Y of the first list row; set in init once the form above it has been laid out.
     */
    private int listStartY;
    private int visibleRowCount = 1;
    /**
     * Index of the first requirement shown; kept between 0 and maxScrollRows().
     */
    private int scrollRowOffset = 0;
    private final List<Button> rowButtons = new ArrayList<>();

    // Text-field contents preserved across a "return from the unsaved-changes confirmation"
    // rebuild; see hasUnsavedEdits() / leaveOrConfirm() below.
    private String[] pendingFieldValues;
    private static final int SCROLLBAR_WIDTH = 6;

    public PartyReqItemScreen(Screen parent, int presetIndex) {
        super(Component.literal("Item Requirements"));
        this.parent = parent;
        this.presetIndex = presetIndex;
    }

    private PartyReqPreset preset() {
        var presets = AbdiksConfig.get().partyReqPresets;
        if (presetIndex < 0 || presetIndex >= presets.size()) return null;
        return presets.get(presetIndex);
    }

    @Override
    protected void init() {
        super.init();
        // Without a preset there is nothing to edit, so control returns to the parent right away.
        if (preset() == null) { minecraft.gui.setScreen(parent); return; }

        // Two 150px columns, 10px apart, centred on the screen; the item-name field spans both
        // (310px).
        int left = width / 2 - 155;
        int right = width / 2 + 5;
        int y = 30;

        itemNamesField = textField(left, y, 310, 128, "Item: Wither blade   (or: Terminator, Hyperion)");
        y += 24; ultimatesField = textField(left, y, 150, 128, "Ults: chimera, wise");
        reforgesField = textField(right, y, 150, 128, "Reforge: hasty");
        y += 40;
        starsField = numberField(left, y, 95, 2, "5");
        masterStarsField = numberField(left + 100, y, 50, 2, "5");
        ultimateLevelField = numberField(right, y, 150, 2, "5");
        y += 26;
        // init runs again when this screen comes back from the confirmation screen, so the label
        // follows an edit mode that is still active.
        addOrSaveButton = this.addRenderableWidget(AbmButton.create(Component.literal(editingIndex >= 0 ? "Save" : "Add"), btn -> addOrSave())
                .bounds(left, y, 150, 20).build());
        this.addRenderableWidget(AbmButton.create(Component.literal("Clear fields"), btn -> {
            editingIndex = -1;
            clearFields();
            addOrSaveButton.setMessage(Component.literal("Add"));
        }).bounds(right, y, 150, 20).build());

        y += 26;
        listStartY = y;
        // The 46px at the bottom hold the status line (height-42) and the Done button (height-28).
        // Example: height 240 gives listStartY 146 and (240-46-146)/22 = 2 rows, never fewer than
        // 1.
        visibleRowCount = Math.max(1, (height - 46 - listStartY) / ROW_HEIGHT);
        rebuildRows();

        this.addRenderableWidget(AbmButton.create(Component.literal("Done"), btn -> {
            // Done keeps pending input by saving it instead of asking.
            if (hasUnsavedEdits()) addOrSave();
            AbdiksConfig.get().save(); minecraft.gui.setScreen(parent);
        }).bounds(width / 2 - 50, height - 28, 100, 20).build());
        // Must come after all fields exist, because it writes into the freshly built boxes.
        restoreFieldsIfPending();
    }

    // ---- Unsaved-changes guard (see AbmUnsavedChangesScreen) ----

    // Every text field on this screen gets cleared on save, so if any of them
    // still has text (or a row is in edit mode) there is work to lose.
    private EditBox[] editFields() {
        // The order must match between snapshot and restore, since values are matched by array
        // position.
        return new EditBox[]{itemNamesField, ultimatesField, reforgesField,
                starsField, masterStarsField, ultimateLevelField};
    }

    private void snapshotFields() {
        EditBox[] boxes = editFields();
        pendingFieldValues = new String[boxes.length];
        for (int i = 0; i < boxes.length; i++) pendingFieldValues[i] = boxes[i].getValue();
    }

    private void restoreFieldsIfPending() {
        if (pendingFieldValues == null) return;
        EditBox[] boxes = editFields();
        // Bounded by both lengths so neither array is indexed past its end.
        for (int i = 0; i < boxes.length && i < pendingFieldValues.length; i++) {
            boxes[i].setValue(pendingFieldValues[i]);
        }
        pendingFieldValues = null;
    }

    private boolean hasUnsavedEdits() {
        // Edit mode counts as unsaved even when every field is blank.
        if (editingIndex >= 0) return true;
        for (EditBox box : editFields()) {
            if (box != null && !box.getValue().trim().isEmpty()) return true;
        }
        return false;
    }

    private String editingLabel() {
        PartyReqPreset preset = preset();
        if (preset != null && editingIndex >= 0 && editingIndex < preset.itemReqs.size()) {
            return "\"" + preset.itemReqs.get(editingIndex).label + "\"";
        }
        return "this item requirement";
    }

    private void leaveOrConfirm(Runnable leave) {
        if (!hasUnsavedEdits()) { leave.run(); return; }
        // The snapshot is needed because returning here calls init, which builds new empty boxes.
        snapshotFields();
        // The first callback saves the fields and then leaves; the second drops edit mode and
        // leaves without saving. Both clear the snapshot so a later init does not refill the
        // fields.
        minecraft.gui.setScreen(new AbmUnsavedChangesScreen(this, editingLabel(),
                () -> { pendingFieldValues = null; addOrSave(); leave.run(); },
                () -> { editingIndex = -1; pendingFieldValues = null; leave.run(); }));
    }

    // Closing the screen goes through the unsaved-changes guard too, not just Done.
    @Override
    public void onClose() {
        leaveOrConfirm(() -> minecraft.gui.setScreen(parent));
    }

    private EditBox textField(int x, int y, int width, int maxLength, String hint) {
        EditBox box = new EditBox(this.font, x, y, width, 20, Component.literal(hint));
        box.setMaxLength(maxLength);
        // The hint shows only while the box is empty.
        box.setHint(Component.literal("§8" + hint));
        this.addRenderableWidget(box);
        return box;
    }

    private EditBox numberField(int x, int y, int width, int maxLength, String hint) {
        // maxLength 2 caps these entries at two characters before parsing and clamping.
        return digitsOnly(textField(x, y, width, maxLength, hint));
    }

    private void addOrSave() {
        PartyReqPreset preset = preset();
        if (preset == null) return;
        // In edit mode the stored object is changed in place; if the index is no longer valid a
        // new requirement is made and appended.
        PartyReqPreset.ItemReq req = (editingIndex >= 0 && editingIndex < preset.itemReqs.size())
                ? preset.itemReqs.get(editingIndex) : new PartyReqPreset.ItemReq();

        req.itemNames = splitList(itemNamesField.getValue(), false);
        // The label is worked out again on each save, so it always matches the item names.
        req.label = defaultLabelFor(req.itemNames);
        req.ultimates = splitList(ultimatesField.getValue(), false);
        req.reforges = splitList(reforgesField.getValue(), false);
        // Blank or unparsable text becomes 0; larger values are cut to the cap, e.g. "20" stars
        // becomes 15.
        req.minStars = clamp(parseNumber(starsField.getValue()), 15);
        req.minMasterStars = clamp(parseNumber(masterStarsField.getValue()), 5);
        req.minUltimateLevel = clamp(parseNumber(ultimateLevelField.getValue()), 10);

        if (editingIndex < 0) preset.itemReqs.add(req); // else: edited in place already
        AbdiksConfig.get().save();
        // Reads editingIndex before it is reset two lines below, so the text says "Added" or
        // "Saved" correctly.
        statusMessage = Component.literal((editingIndex < 0 ? "Added " : "Saved ") + req.label + ": " + req.describe());
        editingIndex = -1;
        pendingFieldValues = null; // this save is intentional — don't offer to re-apply
        // text that was just staged for a pending navigation action
        clearFields();
        addOrSaveButton.setMessage(Component.literal("Add"));
        rebuildRows();
    }

    private void beginEditing(int index) {
        PartyReqPreset preset = preset();
        if (preset == null || index < 0 || index >= preset.itemReqs.size()) return;
        PartyReqPreset.ItemReq req = preset.itemReqs.get(index);
        editingIndex = index;
        itemNamesField.setValue(String.join(", ", req.itemNames));
        ultimatesField.setValue(String.join(", ", req.ultimates));
        reforgesField.setValue(String.join(", ", req.reforges));
        // Zero is shown as an empty field, so an empty field saved and edited again stays empty.
        starsField.setValue(req.minStars > 0 ? Integer.toString(req.minStars) : "");
        masterStarsField.setValue(req.minMasterStars > 0 ? Integer.toString(req.minMasterStars) : "");
        ultimateLevelField.setValue(req.minUltimateLevel > 0 ? Integer.toString(req.minUltimateLevel) : "");
        addOrSaveButton.setMessage(Component.literal("Save"));
        statusMessage = Component.literal("Editing " + req.label + ".");
    }

    private void clearFields() {
        for (EditBox box : editFields()) box.setValue("");
    }

    private void rebuildRows() {
        // Old row buttons are taken off the screen first; without this every rebuild would stack
        // another set of buttons.
        for (Button button : rowButtons) this.removeWidget(button);
        rowButtons.clear();
        PartyReqPreset preset = preset();
        if (preset == null) return;
        // Clamp the scroll offset rather than reset it to 0.
        int maxOffset = Math.max(0, preset.itemReqs.size() - visibleRowCount);
        if (scrollRowOffset > maxOffset) scrollRowOffset = maxOffset;
        int rightEdge = width / 2 + 155;

        // Buttons are made for every row; those outside the window are hidden and inactive instead
        // of left out.
        for (int i = 0; i < preset.itemReqs.size(); i++) {
            int row = i - scrollRowOffset;
            boolean visible = row >= 0 && row < visibleRowCount;
            int y = listStartY + row * ROW_HEIGHT;
            // A final copy is needed for the lambdas to capture the loop index.
            final int index = i;
            Button editButton = AbmButton.create(Component.literal("Edit"), btn -> beginEditing(index))
                    .bounds(rightEdge - 100, y, 45, 18).build();
            Button deleteButton = AbmButton.create(Component.literal("Del"), btn -> {
                PartyReqPreset current = preset();
                // Checks again at click time, since the list may have changed since the button was
                // built.
                if (current == null || index >= current.itemReqs.size()) return;
                current.itemReqs.remove(index);
                // Any edit mode ends because the indices move after a removal; the fields keep
                // their text.
                editingIndex = -1;
                addOrSaveButton.setMessage(Component.literal("Add"));
                AbdiksConfig.get().save();
                rebuildRows();
            }).bounds(rightEdge - 50, y, 45, 18).build();
            for (Button button : List.of(editButton, deleteButton)) {
                button.visible = visible;
                button.active = visible;
                rowButtons.add(this.addRenderableWidget(button));
            }
        }
    }

    private static String defaultLabelFor(List<String> itemNames) {
        // Example: ["Terminator", "Hyperion"] becomes "Terminator/Hyperion"; no names gives "Any
        // item".
        return itemNames.isEmpty() ? "Any item" : String.join("/", itemNames);
    }

    // apiStyle=true underscores and lowercases every entry.
    private static List<String> splitList(String raw, boolean apiStyle) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) return out;
        for (String part : raw.split(",")) {
            String cleaned = part.trim();
            // Empty pieces are skipped, so "Terminator, , Hyperion" gives two entries.
            if (cleaned.isEmpty()) continue;
            out.add(apiStyle ? cleaned.replace(' ', '_').toLowerCase(Locale.ROOT) : cleaned);
        }
        return out;
    }

    private static int parseNumber(String raw) {
        if (raw == null || raw.isBlank()) return 0;
        try {
            // Negative numbers become 0, and text that is not a number is caught below and also
            // gives 0.
            return Math.max(0, Integer.parseInt(raw.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private int rowCount() {
        PartyReqPreset preset = preset();
        return preset == null ? 0 : preset.itemReqs.size();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxOffset = maxScrollRows();
        if (maxOffset > 0) {
            // Each wheel notch moves one row whatever its size; scrolling up (positive scrollY)
            // lowers the offset. Example: offset 1, scrollY 1, max 3 gives 0.
            scrollRowOffset = Math.max(0, Math.min(scrollRowOffset - (int) Math.signum(scrollY), maxOffset));
            rebuildRows();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ---- Scrollbar (rows list) ----
    private boolean draggingScrollbar = false;
    private int maxScrollRows() { return Math.max(0, rowCount() - visibleRowCount); }
    /**
     * The bar sits at the right edge of the screen, not beside the row buttons.
     */
    private int scrollbarX() { return width - 8 - SCROLLBAR_WIDTH; }
    private int trackHeight() { return visibleRowCount * ROW_HEIGHT; }
    private boolean withinScrollbarX(double mouseX) {
        int x = scrollbarX();
        return mouseX >= x && mouseX <= x + SCROLLBAR_WIDTH;
    }
    private int thumbHeight() {
        int rows = Math.max(1, rowCount());
        // The thumb is the visible share of the track, at least 10px. Example: 2 visible of 5 rows
        // with a 44px track gives 44*2/5 = 17.
        return Math.max(10, trackHeight() * visibleRowCount / rows);
    }
    private int thumbY() {
        int max = maxScrollRows();
        if (max <= 0) return listStartY;
        // Example: track 44, thumb 17, offset 1 of max 3 gives listStartY + 27*1/3 = listStartY +
        // 9.
        return listStartY + (trackHeight() - thumbHeight()) * scrollRowOffset / max;
    }
    private void dragScrollbarTo(double mouseY) {
        int max = maxScrollRows();
        int range = trackHeight() - thumbHeight();
        if (range <= 0 || max <= 0) return;
        // The thumb's centre follows the pointer. Example: pointer 24px below listStartY, range
        // 27, thumb 17: (24-8.5)/27 ≈ 0.57, times max 3 rounds to offset 2.
        double fraction = (mouseY - listStartY - thumbHeight() / 2.0) / range;
        fraction = Math.max(0, Math.min(1, fraction));
        scrollRowOffset = (int) Math.round(fraction * max);
        rebuildRows();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only grabs the click when the list can scroll and the pointer is over the track; other
        // clicks go to the widgets.
        if (maxScrollRows() > 0 && withinScrollbarX(event.x()) && event.y() >= listStartY && event.y() <= listStartY + trackHeight()) {
            draggingScrollbar = true;
            dragScrollbarTo(event.y());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Once grabbed, the bar follows every drag event until release, even if the pointer leaves
        // the track.
        if (draggingScrollbar) { dragScrollbarTo(event.y()); return true; }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggingScrollbar) { draggingScrollbar = false; return true; }
        return super.mouseReleased(event);
    }

    private void renderScrollbar(GuiGraphicsExtractor context) {
        if (maxScrollRows() <= 0) return;
        int x = scrollbarX();
        context.fill(x, listStartY, x + SCROLLBAR_WIDTH, listStartY + trackHeight(), 0x60FFFFFF);
        context.fill(x, thumbY(), x + SCROLLBAR_WIDTH, thumbY() + thumbHeight(), 0xFFCCCCCC);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        this.renderAbmBackground(context);
        // The background is drawn first so widgets and the text below appear over it.
        super.extractRenderState(context, mouseX, mouseY, delta);
        int left = width / 2 - 155;
        int right = width / 2 + 5;
        // Column captions sit 11px above the number fields, following the stars field's y.
        context.text(this.font, Component.literal("§7stars (Kuudra: up to 15) / master stars"), left, starsField.getY() - 11, AbmTheme.TEXT_DIM);
        context.text(this.font, Component.literal("§7min ultimate level"), right, starsField.getY() - 11, AbmTheme.TEXT_DIM);

        PartyReqPreset preset = preset();
        if (preset == null) return;

        for (int i = 0; i < preset.itemReqs.size(); i++) {
            int row = i - scrollRowOffset;
            // Uses the same window test as rebuildRows, so each label lines up with its Edit and
            // Del buttons.
            if (row < 0 || row >= visibleRowCount) continue;
            PartyReqPreset.ItemReq req = preset.itemReqs.get(i);
            int y = listStartY + row * ROW_HEIGHT + 5;
            // Trim before drawing so the text leaves room for the Edit/Del buttons.
            String text = "§f" + req.label + " §7" + req.describe();
            context.text(this.font, Component.literal(trimToWidth(text, ROW_LABEL_MAX_WIDTH)), left, y, AbmTheme.TEXT);
        }

        // An empty list gets an explanatory line in place of rows.
        if (preset.itemReqs.isEmpty()) {
            context.text(this.font, Component.literal("§7No item requirements - anyone's gear passes."), left, listStartY + 4, AbmTheme.TEXT_DIM);
        }

        context.text(this.font, statusMessage, left, height - 42, AbmTheme.TEXT_DIM);
        // Drawn last so the bar sits on top of everything else.
        renderScrollbar(context);
    }
}
