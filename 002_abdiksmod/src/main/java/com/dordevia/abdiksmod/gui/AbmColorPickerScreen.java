/*
 * A colour picker that shows a saturation/brightness field, a hue bar and a hex readout, and
 * reports the colour through an IntConsumer. A click in the field or the bar sets dragSection, and
 * applyDrag turns later drag positions into a new currentRgb. Each change goes to the setter at
 * once, so the caller can preview it live. Done sends the final colour, while Cancel and onClose
 * send back the start colour before returning to the parent screen.
 */
package com.dordevia.abdiksmod.gui;

import java.awt.Color;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A full-screen HSB colour picker: a saturation/brightness field whose base hue
 * tracks a hue bar below it.
 */
public class AbmColorPickerScreen extends AbmScreen {
    /**
     * Screen that back() restores after Done, Cancel or onClose.
     */
    private final Screen parent;
    /**
     * Receives every colour as the user drags, then the final colour on Done, or originalRgb on
     * Cancel or close.
     */
    private final IntConsumer setter;
    private final int originalRgb;
    /** Live preview colour (0xRRGGBB); reverted on cancel. */
    private int currentRgb;
    /** The chosen hue, kept apart from currentRgb, which loses it at black and grey. */
    private float hue;

    /**
     * Both the field and the hue bar are PICKER_WIDTH - 2 * PADDING = 184 px wide, so in each of
     * them x maps to a fraction over 183 steps.
     */
    private static final int PICKER_WIDTH = 200;
    private static final int SV_HEIGHT = 110;
    private static final int HUE_HEIGHT = 16;
    private static final int PADDING = 8;

    /** 0 = saturation/brightness field, 1 = hue bar, null = not dragging. */
    private Integer dragSection = null;

    public AbmColorPickerScreen(Screen parent, String label, int startRgb, IntConsumer setter) {
        super(Component.literal(label));
        this.parent = parent;
        this.setter = setter;
        // The alpha bits are dropped, so every value kept and shown is 0xRRGGBB.
        this.originalRgb = startRgb & 0xFFFFFF;
        this.currentRgb = originalRgb;
        // The hue is read once from the start colour, and afterwards only the hue bar changes it.
        this.hue = Color.RGBtoHSB((originalRgb >> 16) & 0xFF, (originalRgb >> 8) & 0xFF, originalRgb & 0xFF, null)[0];
    }

    // ── Layout ──────────────────────────────────────────────────────────────────

    private int pickerX() { return (width / 2) - PICKER_WIDTH / 2; }
    /**
     * The picker is centred horizontally and starts 75 px above the vertical centre.
     */
    private int pickerY() { return (height / 2) - 75; }

    private int svX() { return pickerX() + PADDING; }
    private int svY() { return pickerY() + PADDING; }
    private int svW() { return PICKER_WIDTH - PADDING * 2; }

    /**
     * The hue bar sits one PADDING below the 110 px field, at svY() + 118.
     */
    private int hueY() { return svY() + SV_HEIGHT + PADDING; }

    @Override
    protected void init() {
        super.init();
        // The buttons start at hy + 30, below the hex readout at hy + 22, and end at hy + 50,
        // inside the card that renders to hy + 56.
        int bottom = hueY() + HUE_HEIGHT + PADDING + 6;
        addRenderableWidget(AbmButton.create(Component.literal("Done"), b -> {
            setter.accept(currentRgb);
            back();
        }).bounds(width / 2 - 104, bottom, 100, 20).build());
        addRenderableWidget(AbmButton.create(Component.literal("Cancel"), b -> {
            // Writing the start colour back undoes the live previews that applyDrag already sent.
            setter.accept(originalRgb);
            back();
        }).bounds(width / 2 + 4, bottom, 100, 20).build());
    }

    private void back() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    // ── Input ──────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The hit tests use half-open ranges, so the field covers exactly sw × SV_HEIGHT pixels,
        // and a click there or in the bar sets the colour at once.
        int mx = (int) event.x(), my = (int) event.y();
        int sx = svX(), sy = svY(), sw = svW();
        int hy = hueY();

        if (mx >= sx && mx < sx + sw && my >= sy && my < sy + SV_HEIGHT) {
            dragSection = 0;
            applyDrag(mx, my);
            return true;
        }
        if (mx >= sx && mx < sx + sw && my >= hy && my < hy + HUE_HEIGHT) {
            dragSection = 1;
            applyDrag(mx, my);
            return true;
        }
        // Clicks outside both areas go to the base class, and from there to the buttons.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // A drag keeps to the section picked on click even after the pointer leaves it, because
        // applyDrag clamps the position.
        if (dragSection != null) {
            applyDrag((int) event.x(), (int) event.y());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any button release ends the drag.
        dragSection = null;
        return super.mouseReleased(event);
    }

    private void applyDrag(int mouseX, int mouseY) {
        if (dragSection == null) return;
        // Saturation and brightness are read before the change, so a hue-bar drag keeps them.
        float[] hsb = Color.RGBtoHSB((currentRgb >> 16) & 0xFF, (currentRgb >> 8) & 0xFF, currentRgb & 0xFF, null);
        if (dragSection == 0) {
            // For example, with svW() = 184, a pointer at svX() + 92 gives s = 92 / 183 ≈ 0.50,
            // and positions past either edge clamp to 0 or 1. Brightness falls from top to bottom:
            // offset 0 gives b = 1 and offset 109 gives b = 0.
            float s = clamp01((float) (mouseX - svX()) / (svW() - 1));
            float b = 1f - clamp01((float) (mouseY - svY()) / (SV_HEIGHT - 1));
            // This uses the stored hue rather than hsb[0], so dragging to black or to the left
            // edge does not reset the hue.
            currentRgb = Color.HSBtoRGB(hue, s, b) & 0xFFFFFF;
        } else {
            // The hue bar shares the field's x range, so the same arithmetic maps x to a hue in
            // [0, 1].
            hue = clamp01((float) (mouseX - svX()) / (svW() - 1));
            currentRgb = Color.HSBtoRGB(hue, hsb[1], hsb[2]) & 0xFFFFFF;
        }
        // Each drag step goes to the setter, so the caller shows the colour live.
        setter.accept(currentRgb);
    }

    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

    // ── Render ──────────────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        renderAbmBackground(context);

        int x = pickerX(), y = pickerY(), sx = svX(), sy = svY(), sw = svW(), hy = hueY();
        // The card reaches hy + 56, which encloses the readout and the buttons.
        renderAbmCard(context, x - 2, y - 2, x + PICKER_WIDTH + 2, hy + HUE_HEIGHT + PADDING + 32);

        float[] hsb = Color.RGBtoHSB((currentRgb >> 16) & 0xFF, (currentRgb >> 8) & 0xFF, currentRgb & 0xFF, null);
        // This is the fully saturated, fully bright colour of the stored hue, used for the field's
        // right edge.
        int hueRgb = Color.HSBtoRGB(hue, 1f, 1f) & 0xFFFFFF;
        int hr = (hueRgb >> 16) & 0xFF, hg = (hueRgb >> 8) & 0xFF, hb = hueRgb & 0xFF;

        // Saturation/brightness field: white → full hue from left to right,
        // then darkened toward black from top to bottom.
        for (int px = 0; px < sw; px++) {
            // t runs from 0 at the left column to 1 at column sw - 1, so each channel blends from
            // 255 toward the hue's value.
            float t = (float) px / (sw - 1);
            int r = Math.round(255 + t * (hr - 255));
            int g = Math.round(255 + t * (hg - 255));
            int b = Math.round(255 + t * (hb - 255));
            context.fill(sx + px, sy, sx + px + 1, sy + SV_HEIGHT, 0xFF000000 | (r << 16) | (g << 8) | b);
        }
        for (int py = 0; py < SV_HEIGHT; py++) {
            float v = 1f - (float) py / (SV_HEIGHT - 1);
            // The overlaid black row has alpha 0 at row 0 and rises to 255 at row 109, so it
            // darkens the columns from top to bottom.
            int alpha = Math.round((1f - v) * 255);
            context.fill(sx, sy + py, sx + sw, sy + py + 1, alpha << 24);
        }
        // SV field pointer.
        drawPointer(context, sx + Math.round(hsb[1] * (sw - 1)), sy + Math.round((1f - hsb[2]) * (SV_HEIGHT - 1)));

        // Hue bar.
        for (int px = 0; px < sw; px++) {
            float h = (float) px / (sw - 1);
            context.fill(sx + px, hy, sx + px + 1, hy + HUE_HEIGHT, 0xFF000000 | (Color.HSBtoRGB(h, 1f, 1f) & 0xFFFFFF));
        }
        // The pointer follows the stored hue, not the hue in currentRgb.
        drawPointer(context, sx + Math.round(hue * (sw - 1)), hy + HUE_HEIGHT / 2);

        // Hex readout under the hue bar.
        context.centeredText(font, Component.literal(String.format("#%06X", currentRgb)),
                width / 2, hy + HUE_HEIGHT + PADDING - 2, AbmTheme.TEXT_DIM);

        // The base class draws the widgets last, so the buttons sit on top of the card.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    /** Small square pointer centred at (cx, cy). */
    private static void drawPointer(GuiGraphicsExtractor context, int cx, int cy) {
        // A white 7×7 square with a black 5×5 square inside stays visible on both light and dark
        // parts of the field.
        context.fill(cx - 3, cy - 3, cx + 4, cy + 4, 0xFFFFFFFF);
        context.fill(cx - 2, cy - 2, cx + 3, cy + 3, 0xFF000000);
    }

    @Override
    public void onClose() {
        // Closing is treated like Cancel: the start colour is restored before returning.
        setter.accept(originalRgb);
        back();
    }
}
