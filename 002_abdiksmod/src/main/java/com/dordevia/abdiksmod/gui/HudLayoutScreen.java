/*
 * Lays out preview boxes for the given HUD elements and edits the config's hudPositions and
 * hudSizes in place while the mouse drags. A press picks the topmost box under the pointer and
 * decides between moving and resizing. Each drag event then writes a clamped position through
 * HudLayout.set, or a clamped size into hudSizes. Copies of both maps taken in the constructor are
 * what Cancel restores, while Done and ESC go through onClose to save. Positions are always read
 * back through HudLayout.resolve, with the left-hand fallback column supplying the default.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.accessor.HudLayout;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The HUD layout editor: every element's preview sits where the HUD draws it. Drag an element to
 * move it, drag the corner handle of a resizable one to resize it (not below its minimum size).
 * Boxes always stay whole on screen. Done (or ESC) records the current screen size as the layout
 * reference and saves; Cancel puts every position and size back as it was.
 *
 * <p>Only elements you move get a stored position. One that has none still sits at its in-game
 * default, which the editor does not know, so it is shown in a column on the left instead.</p>
 */
public class HudLayoutScreen extends AbmScreen {
    /**
     * Side length in pixels of the square resize handle in a box's bottom-right corner, used both
     * for hit testing and for drawing.
     */
    private static final int HANDLE = 6;

    private final List<HudElement> elements;
    /**
     * Snapshots taken at open time; the arrays are cloned so that later edits to the live arrays
     * cannot reach them.
     */
    private final Map<String, int[]> savedPositions;
    private final Map<String, int[]> savedSizes;
    /** Where elements with no stored position are shown. */
    private final Map<String, int[]> fallback = new HashMap<>();

    /**
     * The element pressed since the last release, or null; resizing and the grab offsets belong to
     * it.
     */
    private HudElement dragging;
    private boolean resizing;
    /**
     * Pointer offset from the box's top-left at press time, kept so that a move does not snap the
     * box's corner to the pointer.
     */
    private int grabDx;
    private int grabDy;

    public HudLayoutScreen(List<HudElement> elements) {
        super(Component.literal("Edit HUD Layout"));
        this.elements = elements;
        AbdiksConfig cfg = AbdiksConfig.get();
        this.savedPositions = copy(cfg.hudPositions);
        this.savedSizes = copy(cfg.hudSizes);
    }

    private static Map<String, int[]> copy(Map<String, int[]> map) {
        Map<String, int[]> out = new HashMap<>();
        // Null values are kept as null rather than skipped.
        map.forEach((k, v) -> out.put(k, v == null ? null : v.clone()));
        return out;
    }

    @Override
    protected void init() {
        super.init();
        // Recomputed on every init, which also runs on resize, because where the columns wrap
        // depends on the screen height.
        fallback.clear();
        int x = 8, y = HEADER_HEIGHT + 8;
        for (HudElement el : elements) {
            int[] box = HudElement.boxSize(el);
            // Starts a new column 170 px to the right when the next box would end past 40 px above
            // the bottom. The check is skipped while the column is still empty, so a box taller
            // than the screen still gets a place. Example: on a 240-high screen, a 60-high box at
            // y 160 would end at 220, past 200, so it moves over.
            if (y + box[1] > height - 40 && y > HEADER_HEIGHT + 8) {
                x += 170;
                y = HEADER_HEIGHT + 8;
            }
            fallback.put(el.id(), new int[] {x, y});
            y += box[1] + 4;
        }
        addRenderableWidget(AbmButton.create(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 104, height - 30, 100, 20).build());
        // Cancel puts the snapshots back into the same map instances and closes without calling
        // save().
        addRenderableWidget(AbmButton.create(Component.literal("Cancel"), b -> {
            AbdiksConfig cfg = AbdiksConfig.get();
            cfg.hudPositions.clear();
            cfg.hudPositions.putAll(savedPositions);
            cfg.hudSizes.clear();
            cfg.hudSizes.putAll(savedSizes);
            minecraft.gui.setScreen(null);
        }).bounds(width / 2 + 4, height - 30, 100, 20).build());
    }

    /** The element's on-screen position, clamped so its whole box is visible. */
    private int[] position(HudElement el) {
        // An element missing from the fallback map gets the top-left corner of the first column.
        int[] def = fallback.getOrDefault(el.id(), new int[] {8, HEADER_HEIGHT + 8});
        return HudLayout.resolve(el, def[0], def[1]);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        int mx = (int) event.x(), my = (int) event.y();
        // Topmost (last drawn) element first.
        for (int i = elements.size() - 1; i >= 0; i--) {
            HudElement el = elements.get(i);
            int[] pos = position(el);
            int[] box = HudElement.boxSize(el);
            // Half-open hit test: the right and bottom edges count as outside the box.
            if (mx < pos[0] || my < pos[1] || mx >= pos[0] + box[0] || my >= pos[1] + box[1]) continue;
            dragging = el;
            // The press resizes only when it lands in the HANDLE-sized corner of a resizable
            // element; anywhere else, the same press moves the element.
            resizing = el.isResizable() && mx >= pos[0] + box[0] - HANDLE && my >= pos[1] + box[1] - HANDLE;
            grabDx = mx - pos[0];
            grabDy = my - pos[1];
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // A drag that did not start on a box goes to the widgets.
        if (dragging == null) return super.mouseDragged(event, dragX, dragY);
        int mx = (int) event.x(), my = (int) event.y();
        int[] pos = position(dragging);
        int[] box = HudElement.boxSize(dragging);
        if (resizing) {
            // The new size runs from the box's left or top edge to the pointer inclusive, capped
            // at the screen edge and then raised to the element's minimum, which wins if the two
            // clash. Example: at x 300, a pointer at 349 on a 400-wide screen gives w = min(50,
            // 100) = 50.
            int w = Math.max(dragging.minWidth(), Math.min(mx - pos[0] + 1, width - pos[0]));
            int h = Math.max(dragging.minHeight(), Math.min(my - pos[1] + 1, height - pos[1]));
            AbdiksConfig.get().hudSizes.put(dragging.id(), new int[] {w, h});
        } else {
            // The top-left follows the pointer minus the grab offset, clamped so the whole box
            // stays on screen. A box wider than the screen pins at 0 because max is applied last.
            int x = Math.max(0, Math.min(mx - grabDx, width - box[0]));
            int y = Math.max(0, Math.min(my - grabDy, height - box[1]));
            HudLayout.set(dragging.id(), x, y);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only ends the drag; the position or size was already stored by the last drag event.
        if (dragging == null) return super.mouseReleased(event);
        dragging = null;
        return true;
    }

    /** Done and ESC: keep the layout for this screen size and save it. */
    @Override
    public void onClose() {
        // The reference size is recorded before save so that the saved config holds the screen
        // size this layout was made for.
        HudLayout.adoptCurrentScreenAsReference();
        AbdiksConfig.get().save();
        minecraft.gui.setScreen(null);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Half-transparent black dims the world behind the previews.
        context.fill(0, 0, width, height, 0x80000000);
        context.centeredText(font, Component.literal("Drag to move - drag the corner to resize"),
                width / 2, 4, AbmTheme.TEXT_DIM);
        for (HudElement el : elements) {
            int[] pos = position(el);
            int[] box = HudElement.boxSize(el);
            int x1 = pos[0] + box[0], y1 = pos[1] + box[1];
            // The dragged box gets the accent fill and border; otherwise the border shows whether
            // the element is enabled.
            boolean active = el == dragging;
            context.fill(pos[0], pos[1], x1, y1, active ? 0x409147FF : 0x30FFFFFF);
            AbmTheme.border(context, pos[0], pos[1], x1, y1,
                    active ? AbmTheme.ACCENT : el.isEnabled() ? AbmTheme.BORDER : AbmTheme.BORDER_DISABLED);
            HudElement.renderPreviewScaled(context, el, pos[0], pos[1]);
            if (el.isResizable()) context.fill(x1 - HANDLE, y1 - HANDLE, x1, y1, AbmTheme.ACCENT_SOFT);
        }
        // super is drawn last so the Done and Cancel buttons sit above the previews.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() {
        // The game is not paused while the layout is being edited.
        return false;
    }
}
