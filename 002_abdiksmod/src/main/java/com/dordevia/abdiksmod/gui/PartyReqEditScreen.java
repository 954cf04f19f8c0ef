package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.partyreq.PartyReqPreset;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Edits one party-requirement preset: which target the comps count on, the
 * completion minimums (dungeon runs or kuudra), the level thresholds, and what
 * to do when a member fails. Item requirements live behind a button - they get
 * a sub-screen all of their own.
 */
public class PartyReqEditScreen extends AbmScreen {

    private final Screen parent;
    private final int presetIndex;

    private EditBox selectedCompsField;
    private EditBox totalCompsField;
    private EditBox totalKuudraField;   // shown instead of totalCompsField for kuudra presets
    private EditBox cataLevelField;
    private EditBox classLevelField;
    private Button modeButton;
    private Button targetButton;
    private Button actionButton;
    private Button apiOffButton;
    private Button announcePartyButton;
    private Button announceLocalButton;

    private Component statusMessage = Component.literal("Blank or 0 means \"any\".");

    public PartyReqEditScreen(Screen parent, int presetIndex) {
        super(Component.literal("Edit Preset"));
        this.parent = parent;
        this.presetIndex = presetIndex;
    }

    private PartyReqPreset preset() {
        var presets = AbdiksConfig.get().partyReqPresets;
        return (presetIndex >= 0 && presetIndex < presets.size()) ? presets.get(presetIndex) : null;
    }

    @Override
    protected void init() {
        super.init();
        PartyReqPreset p = preset();
        // The index no longer names a preset, so this goes straight back to the parent without
        // building any widgets. Rendering and every handler also bail out on null.
        if (p == null) {
            minecraft.gui.setScreen(parent);
            return;
        }

        int cx = this.width / 2;
        int left = cx - 155;
        int right = cx + 5;

        // Mode and target.
        int y = 34 - contentScroll;
        modeButton = addRenderableWidget(AbmButton.create(
                Component.literal("Mode: " + (p.mode == PartyReqPreset.Mode.KUUDRA ? "Kuudra" : "Dungeons")),
                btn -> cycleMode()).bounds(left, y, 150, 20).build());
        targetButton = addRenderableWidget(AbmButton.create(
                Component.literal(targetLabel(p)), btn -> cycleTarget()).bounds(right, y, 150, 20).build());

        // Completion minimums: the selected target, plus a total for the mode.
        y += LABELLED_ROW;
        boolean dungeon = p.mode == PartyReqPreset.Mode.DUNGEON;
        selectedCompsField = numberField(left, y, p.minSelectedCompletions);
        // These y values are in render coordinates, so they already include the scroll.
        // levelsFieldY is only refreshed in dungeon mode, and its labels only draw when the level
        // boxes exist.
        compsFieldY = y;
        if (dungeon) {
            totalCompsField = numberField(right, y, p.minTotalCompletions);
            // A null box means "not on this layout". saveFields() and differs() skip null boxes,
            // so the stored dungeon totals survive while a kuudra preset is being edited, and the
            // reverse also holds.
            totalKuudraField = null;
        } else {
            totalCompsField = null;
            totalKuudraField = numberField(right, y, p.minTotalKuudraCompletions);
        }

        // Cata / class level - dungeon presets only.
        y += LABELLED_ROW;
        if (dungeon) {
            cataLevelField = numberField(left, y, p.minCataLevel);
            classLevelField = numberField(right, y, p.minClassLevel);
            levelsFieldY = y;
            y += LABELLED_ROW;
        } else {
            cataLevelField = null;
            classLevelField = null;
        }

        // What to do on fail.
        actionButton = addRenderableWidget(AbmButton.create(
                Component.literal("On fail: " + actionLabel(p.action)), btn -> cycleAction())
                .bounds(left, y, 150, 20).build());
        apiOffButton = addRenderableWidget(AbmButton.create(
                Component.literal(check(p.kickOnApiOff) + " API off = fail"), btn -> {
                    // The preset is looked up again by index at click time, so a preset that has
                    // gone from the list makes the click a no-op.
                    PartyReqPreset cur = preset();
                    if (cur == null) return;
                    cur.kickOnApiOff = !cur.kickOnApiOff;
                    AbdiksConfig.get().save();
                    apiOffButton.setMessage(Component.literal(check(cur.kickOnApiOff) + " API off = fail"));
                }).bounds(right, y, 150, 20).build());
        y += 26;
        // Chat announcements on fail - to the whole party, to yourself, or both.
        announcePartyButton = addRenderableWidget(AbmButton.create(
                Component.literal(check(p.announceParty) + " Say in party"), btn -> {
                    PartyReqPreset cur = preset();
                    if (cur == null) return;
                    cur.announceParty = !cur.announceParty;
                    AbdiksConfig.get().save();
                    announcePartyButton.setMessage(Component.literal(
                            check(cur.announceParty) + " Say in party"));
                }).bounds(left, y, 150, 20).build());
        announceLocalButton = addRenderableWidget(AbmButton.create(
                Component.literal(check(p.announceLocal) + " Say to me"), btn -> {
                    PartyReqPreset cur = preset();
                    if (cur == null) return;
                    cur.announceLocal = !cur.announceLocal;
                    AbdiksConfig.get().save();
                    announceLocalButton.setMessage(Component.literal(
                            check(cur.announceLocal) + " Say to me"));
                }).bounds(right, y, 150, 20).build());
        y += 30;

        // Item requirements sub-screen. contentBottom is in scrolled (render)
        // coordinates; maxScroll() adds the scroll back.
        contentBottom = y + 20;
        // A shorter form (kuudra) or a taller window can leave the scroll past the new end; the
        // form is laid out again at the end.
        if (contentScroll > maxScroll()) {
            contentScroll = maxScroll();
            rebuildWidgets();
            return;
        }
        addRenderableWidget(AbmButton.create(
                Component.literal("Item requirements (" + p.itemReqs.size() + ")"), btn -> {
                    // Typed minimums are saved before the item screen opens, because this screen's
                    // fields are rebuilt from the preset when it comes back.
                    saveFields();
                    minecraft.gui.setScreen(new PartyReqItemScreen(this, presetIndex));
                }).bounds(left, y, 310, 20).build());

        // Done also saves. Esc routes through the unsaved-changes guard instead.
        // Outside the scrolled band: always reachable.
        addRenderableWidget(AbmButton.create(Component.literal("Done"), btn -> {
            saveFields();
            AbdiksConfig.get().save();
            minecraft.gui.setScreen(parent);
        }).bounds(this.width / 2 - 50, this.height - 28, 100, 20).build());
    }

    // The comps and level fields are only written back by saveFields(), so each
    // one is compared against the preset's stored value.
    private boolean hasUnsavedEdits() {
        PartyReqPreset p = preset();
        if (p == null) return false;
        if (differs(selectedCompsField, p.minSelectedCompletions)) return true;
        if (differs(totalCompsField, p.minTotalCompletions)) return true;
        if (differs(totalKuudraField, p.minTotalKuudraCompletions)) return true;
        if (differs(cataLevelField, p.minCataLevel)) return true;
        if (differs(classLevelField, p.minClassLevel)) return true;
        // Item requirements are not edited on this screen.
        return false;
    }

    // null == "no field on this layout" (each mode hides some boxes).
    private static boolean differs(EditBox box, int stored) {
        if (box == null) return false;
        String typed = box.getValue().trim();
        // Stored values of 0 or less appear as blank, the same way numberField() shows them.
        // Surrounding spaces in the box are ignored.
        String asStored = stored > 0 ? Integer.toString(stored) : "";
        return !typed.equals(asStored);
    }

    private void leaveOrConfirm(Runnable leave) {
        // When nothing differs from the stored values, this leaves at once without showing the
        // confirmation screen.
        if (!hasUnsavedEdits()) {
            leave.run();
            return;
        }
        PartyReqPreset p = preset();
        String name = p == null ? "this preset" : "\"" + p.name + "\"";
        // The first action saves the typed values and then leaves. The second action leaves
        // without writing, so the typed values are dropped.
        minecraft.gui.setScreen(new AbmUnsavedChangesScreen(this, name,
                () -> {
                    // Write the typed values into the preset before saving.
                    saveFields();
                    AbdiksConfig.get().save();
                    leave.run();
                },
                leave));
    }

    // Esc goes through the unsaved-changes guard.
    @Override
    public void onClose() {
        leaveOrConfirm(() -> minecraft.gui.setScreen(parent));
    }

    // =====================================================================
    //  Scrolling - the form outgrows a default-size window.
    // =====================================================================

    private int contentScroll = 0;   // pixels scrolled past the top
    private int contentBottom = 0;   // y just below the content column (render coords)
    private static final int SCROLLBAR_WIDTH = 6;
    // True while the scrollbar has the mouse button held. Set on press, cleared
    // on release, so later motion keeps steering the bar after the cursor has
    // left it.
    private boolean draggingScrollbar = false;

    private int maxScroll() {
        int viewBottom = this.height - 38;
        // contentBottom was measured with the scroll already subtracted, so adding contentScroll
        // back gives the unscrolled bottom. For example, with height 240 the view ends at 202, and
        // contentBottom 250 at scroll 0 gives max 48.
        return Math.max(0, contentBottom + contentScroll - viewBottom);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int max = maxScroll();
        if (max > 0) {
            // Only the sign of scrollY is used, so every notch moves exactly 12 px however large
            // the delta is. Scrolling up (positive) lowers the offset.
            int next = contentScroll - (int) Math.signum(scrollY) * 12;
            int clamped = Math.max(0, Math.min(next, max));
            if (clamped != contentScroll) {
                // Typed values are written into the preset before rebuildWidgets(), because the
                // rebuild runs init() again and recreates every EditBox from the preset's stored
                // values. Without this, scrolling would throw away whatever was typed.
                saveFields();
                contentScroll = clamped;
                rebuildWidgets();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private int scrollbarX() {
        return this.width - 8 - SCROLLBAR_WIDTH;
    }

    // Jump the content to the scrollbar's y - track clicks and thumb drags alike.
    private void dragScrollbarTo(double mouseY) {
        int max = maxScroll();
        int trackTop = 34;
        // The track runs from the top of the form (34) down to 38 px above the window bottom,
        // which is the same span maxScroll() treats as the view.
        int trackHeight = this.height - 38 - trackTop;
        if (max <= 0 || trackHeight <= 0) return;
        // The cursor's place on the track maps linearly onto 0..max and is clamped at both ends.
        // For example, track 168, mouseY 118 gives frac 0.5, which is scroll 24 when max is 48.
        double frac = Math.max(0.0, Math.min(1.0, (mouseY - trackTop) / trackHeight));
        int clamped = (int) Math.round(frac * max);
        if (clamped != contentScroll) {
            // This has the same reason as the wheel path: the rebuild refills the boxes from the
            // preset, so unsaved text must be stored first.
            saveFields();
            contentScroll = clamped;
            rebuildWidgets();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any press in the scrollbar column, whether on the track or the thumb, grabs it. This
        // happens only while there is something to scroll; otherwise the click falls through to
        // the widgets.
        if (maxScroll() > 0
                && event.x() >= scrollbarX() && event.x() <= scrollbarX() + SCROLLBAR_WIDTH) {
            // This flag stays set until release, so drags keep steering the bar even after the
            // cursor leaves the column.
            draggingScrollbar = true;
            dragScrollbarTo(event.y());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggingScrollbar) {
            dragScrollbarTo(event.y());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    private void renderScrollbar(GuiGraphicsExtractor context) {
        int max = maxScroll();
        if (max <= 0) return;
        int trackTop = 34;
        int trackHeight = this.height - 38 - trackTop;
        // The thumb is as large as the visible share of the content, but never smaller than 10 px.
        // For example, track 168 and max 48 gives 168*168/216 = 130.
        int thumb = Math.max(10, trackHeight * trackHeight / (trackHeight + max));
        // The thumb slides over the track length that is left after the thumb itself. For example,
        // track 168, thumb 130, scroll 24 of 48 gives 34 + 38*24/48 = 53.
        int thumbY = trackTop + (trackHeight - thumb) * contentScroll / max;
        int x = scrollbarX();
        context.fill(x, trackTop, x + SCROLLBAR_WIDTH, trackTop + trackHeight, 0x60FFFFFF);
        context.fill(x, thumbY, x + SCROLLBAR_WIDTH, thumbY + thumb, 0xFFCCCCCC);
    }

    // Row spacing for the fields under the three buttons (34: a 20px button plus
    // room for the label above the next row's button).
    private static final int LABELLED_ROW = 34;
    // Render-space y of the comps and level fields, kept for the labels in extractRenderState().
    private int compsFieldY;
    private int levelsFieldY;

    private EditBox numberField(int x, int y, int value) {
        EditBox box = new EditBox(font, x, y, 150, 20, Component.literal("0"));
        // Nine characters cannot exceed the int range, so parseNumber() never sees an overflowing
        // number.
        box.setMaxLength(9);
        digitsOnly(box);
        // A stored 0 means "any", and it is shown as an empty box.
        box.setValue(value > 0 ? Integer.toString(value) : "");
        addRenderableWidget(box);
        return box;
    }

    private void cycleMode() {
        PartyReqPreset p = preset();
        if (p == null) return;
        // The fields are saved before the mode flips because the rebuild swaps the layout. The old
        // mode's boxes (for example, the cata and class levels) are discarded, along with anything
        // typed in them.
        saveFields();
        p.mode = p.mode == PartyReqPreset.Mode.KUUDRA
                ? PartyReqPreset.Mode.DUNGEON : PartyReqPreset.Mode.KUUDRA;
        AbdiksConfig.get().save();
        rebuildWidgets();
    }

    private void cycleTarget() {
        PartyReqPreset p = preset();
        if (p == null) return;
        // Step to the next tier or floor, wrapping around.
        if (p.mode == PartyReqPreset.Mode.KUUDRA) {
            PartyReqPreset.KuudraTier[] tiers = PartyReqPreset.KuudraTier.values();
            // This steps to the next enum constant and wraps from the last back to the first.
            p.kuudraTier = tiers[(p.kuudraTier.ordinal() + 1) % tiers.length];
        } else {
            PartyReqPreset.Floor[] floors = PartyReqPreset.Floor.values();
            p.floor = floors[(p.floor.ordinal() + 1) % floors.length];
        }
        AbdiksConfig.get().save();
        targetButton.setMessage(Component.literal(targetLabel(p)));
    }

    private void cycleAction() {
        PartyReqPreset p = preset();
        if (p == null) return;
        PartyReqPreset.Action[] actions = PartyReqPreset.Action.values();
        p.action = actions[(p.action.ordinal() + 1) % actions.length];
        AbdiksConfig.get().save();
        actionButton.setMessage(Component.literal("On fail: " + actionLabel(p.action)));
    }

    private void saveFields() {
        PartyReqPreset p = preset();
        if (p == null) return;
        p.minSelectedCompletions = parseNumber(selectedCompsField.getValue());
        if (totalCompsField != null) p.minTotalCompletions = parseNumber(totalCompsField.getValue());
        if (totalKuudraField != null) p.minTotalKuudraCompletions = parseNumber(totalKuudraField.getValue());
        if (cataLevelField != null) p.minCataLevel = parseNumber(cataLevelField.getValue());
        if (classLevelField != null) p.minClassLevel = parseNumber(classLevelField.getValue());
        AbdiksConfig.get().save();
    }

    // Blank, unparsable or negative input means "no requirement" (0).
    private static int parseNumber(String raw) {
        if (raw == null) return 0;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return 0;
        try {
            // Negative numbers clamp to 0, and text that fails to parse also becomes 0.
            return Math.max(0, Integer.parseInt(trimmed));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String targetLabel(PartyReqPreset p) {
        return (p.mode == PartyReqPreset.Mode.KUUDRA ? "Tier: " : "Floor: ") + p.targetLabel();
    }

    private static String actionLabel(PartyReqPreset.Action action) {
        return switch (action) {
            case WARN -> "Warn only";
            case KICK -> "Kick";
            case LEAVE -> "Leave";
        };
    }

    private static String check(boolean on) {
        return on ? "[x]" : "[ ]";
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        renderAbmBackground(context);
        super.extractRenderState(context, mouseX, mouseY, delta);
        PartyReqPreset p = preset();
        if (p == null) return;
        int cx = this.width / 2;
        int left = cx - 155;
        int right = cx + 5;
        // Labels above the fields; the comps label is trimmed to the field width.
        String compsLabel = trimToWidth("§7" + p.targetLabel() + " comps", 150);
        // Labels sit 11 px above their field, inside the room that LABELLED_ROW leaves.
        context.text(font, Component.literal(compsLabel), left, compsFieldY - 11, AbmTheme.TEXT_DIM);
        if (totalCompsField != null)
            context.text(font, Component.literal("§7Total dungeon comps"), right, compsFieldY - 11, AbmTheme.TEXT_DIM);
        if (totalKuudraField != null)
            context.text(font, Component.literal("§7Total kuudra comps (all tiers)"), right, compsFieldY - 11, AbmTheme.TEXT_DIM);
        if (cataLevelField != null)
            context.text(font, Component.literal("§7Cata level"), left, levelsFieldY - 11, AbmTheme.TEXT_DIM);
        if (classLevelField != null)
            context.text(font, Component.literal("§7Class level"), right, levelsFieldY - 11, AbmTheme.TEXT_DIM);
        // The unsaved-changes warning replaces the hint for as long as any box differs from the
        // preset.
        Component status = hasUnsavedEdits()
                ? Component.literal("§eUnsaved changes - Done saves them, Esc asks first.") : statusMessage;
        context.text(font, status, left, this.height - 42, AbmTheme.TEXT_DIM);
        renderScrollbar(context);
    }
}
