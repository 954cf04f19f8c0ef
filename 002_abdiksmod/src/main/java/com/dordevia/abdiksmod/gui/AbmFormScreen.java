/*
 * Lays out form rows from a column and row cursor that addRows moves through the helper methods,
 * each helper placing its widget at the cursor and advancing it. Text fields register an applier
 * that parses and writes their value later, while buttons act at once. apply runs the appliers in
 * row order and stops at the first error, which both done and the colour button rely on. init
 * resets the cursor and lists before calling addRows, so a resize or a return from the colour
 * picker rebuilds every row.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base of the settings editors that are a form of labelled rows: text/number fields, toggles,
 * cyclers and colour buttons, laid out in one or more 200 px columns. Toggles, cyclers and colours
 * change the config at once; typed fields are checked and written on Done (or ESC), which then
 * saves the config and returns to the parent. A field that does not parse keeps the screen open
 * and names the field in the status line.
 */
abstract class AbmFormScreen extends AbmScreen {
    private static final int COL_W = 200;
    private static final int COL_GAP = 10;
    private static final int ROW_H = 22;
    private static final int LABEL_W = 92;

    protected final Screen parent;
    /** Each returns null when its field was written, else the message to show. */
    private final List<Supplier<String>> appliers = new ArrayList<>();
    private record Label(String text, int x, int y) {}
    private record Swatch(int x, int y, IntSupplier rgb) {}
    private final List<Label> labels = new ArrayList<>();
    private final List<Swatch> swatches = new ArrayList<>();
    /**
     * Number of columns the layout is centred for; columns must be called before the rows it spans
     * so x() sees the final count.
     */
    private int columns = 1;
    /**
     * column and row form the layout cursor, reset on every init.
     */
    private int column;
    private int row;
    protected String status = "";

    protected AbmFormScreen(String title, Screen parent) {
        super(Component.literal(title));
        this.parent = parent;
    }

    /** Adds the rows through the helpers below; runs on every init. */
    protected abstract void addRows();

    /** Runs after Done has written the fields and saved the config. */
    protected void onSaved() {
    }

    @Override
    protected void init() {
        super.init();
        // Lists are cleared first, or each re-init would add duplicate labels, swatches and
        // appliers.
        appliers.clear();
        labels.clear();
        swatches.clear();
        column = 0;
        row = 0;
        addRows();
        // Done is added after the rows, at a fixed spot above the bottom edge.
        addRenderableWidget(AbmButton.create(Component.literal("Done"), b -> done())
                .bounds(width / 2 - 50, height - 30, 100, 20).build());
    }

    protected void columns(int n) {
        columns = n;
    }

    protected void nextColumn() {
        column++;
        row = 0;
    }

    private int x() {
        // Centres the block of all columns, then offsets by the current one; e.g. two columns on a
        // 500 px screen span 410 px, so column 0 starts at 45 and column 1 at 255.
        return width / 2 - (columns * (COL_W + COL_GAP) - COL_GAP) / 2 + column * (COL_W + COL_GAP);
    }

    private int y() {
        // Rows start 20 px below the header, 22 px apart, so row 3 sits at HEADER_HEIGHT + 86.
        return HEADER_HEIGHT + 20 + row * ROW_H;
    }

    /** A labelled text field; {@code apply} gets the trimmed text on Done and returns an error or null. */
    protected EditBox field(String label, String value, Function<String, String> apply) {
        int x = x(), y = y();
        // The position is read before the row advances, so the next helper lands one row lower.
        row++;
        // The label is drawn 6 px down to line up with the text inside the 20 px field.
        labels.add(new Label(label, x, y + 6));
        // The box fills the column after the label: 200 - 92 = 108 px wide.
        EditBox box = new EditBox(font, x + LABEL_W, y, COL_W - LABEL_W, 20, Component.literal(label));
        box.setMaxLength(256);
        box.setValue(value);
        addRenderableWidget(box);
        // The applier reads the box when it runs, not now, so whatever was typed last is what gets
        // written.
        appliers.add(() -> apply.apply(box.getValue().trim()));
        return box;
    }

    /** A number field; the value is clamped into [min, max]. */
    protected EditBox floatField(String label, float value, float min, float max, Consumer<Float> set) {
        return field(label, String.valueOf(value), s -> {
            try {
                float v = Float.parseFloat(s);
                // NaN would pass straight through Math.max and Math.min unclamped, so non-finite
                // input is refused here.
                if (!Float.isFinite(v)) return label + ": not a number";
                // Out-of-range input is clamped, not refused: with range [0, 1], typing 5 stores
                // 1.
                set.accept(Math.max(min, Math.min(max, v)));
                return null;
            } catch (NumberFormatException e) {
                return label + ": not a number";
            }
        });
    }

    protected EditBox intField(String label, int value, int min, int max, IntConsumer set) {
        return field(label, String.valueOf(value), s -> {
            try {
                // Text beyond the int range fails parseInt and gets the error instead of being
                // clamped.
                set.accept(Math.max(min, Math.min(max, Integer.parseInt(s))));
                return null;
            } catch (NumberFormatException e) {
                return label + ": not a whole number";
            }
        });
    }

    /** A full-width row button. */
    protected Button action(String label, Runnable action) {
        // Takes the full column width at the cursor, then moves down one row.
        Button b = AbmButton.create(Component.literal(label), btn -> action.run())
                .bounds(x(), y(), COL_W, 20).build();
        row++;
        return addRenderableWidget(b);
    }

    protected Button toggle(String label, BooleanSupplier get, Consumer<Boolean> set) {
        return cycler(label, () -> get.getAsBoolean() ? "ON" : "OFF", () -> set.accept(!get.getAsBoolean()));
    }

    /** A button showing "label: value" that runs {@code step} and refreshes its text. */
    protected Button cycler(String label, Supplier<String> value, Runnable step) {
        // The one-element array lets the lambda reach the button it belongs to, which does not
        // exist yet when the lambda is created.
        Button[] self = new Button[1];
        self[0] = action(label + ": " + value.get(), () -> {
            step.run();
            self[0].setMessage(Component.literal(label + ": " + value.get()));
        });
        return self[0];
    }

    /** Opens the colour picker (0xRRGGBB); typed fields are written first so reopening keeps them. */
    protected Button colorButton(String label, IntSupplier get, IntConsumer set) {
        // The swatch is recorded before action advances the row, so it sits at the right end of
        // that same button.
        swatches.add(new Swatch(x() + COL_W - 16, y() + 4, get));
        return action(label, () -> {
            // A field that does not parse keeps the picker closed and leaves its message in
            // status.
            if (apply()) minecraft.gui.setScreen(new AbmColorPickerScreen(this, label, get.getAsInt(), set));
        });
    }

    /** Writes every field; false (with the status set) at the first one that does not parse. */
    protected boolean apply() {
        // Each applier that succeeds has already written its value, so a failure part-way leaves
        // earlier fields written but unsaved.
        for (Supplier<String> a : appliers) {
            String error = a.get();
            if (error != null) {
                status = error;
                return false;
            }
        }
        return true;
    }

    private void done() {
        // A parse error keeps the screen open and skips both saving and onSaved.
        if (!apply()) return;
        AbdiksConfig.get().save();
        onSaved();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void onClose() {
        // ESC goes through done, so it validates and saves like the Done button and cannot leave
        // while a field is invalid.
        done();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        renderAbmBackground(context);
        for (Label l : labels) context.text(font, Component.literal(l.text()), l.x(), l.y(), AbmTheme.TEXT_DIM);
        // The status line sits just above the Done button row.
        if (!status.isEmpty()) context.centeredText(font, Component.literal(status), width / 2, height - 44, 0xFFFFFF55);
        super.extractRenderState(context, mouseX, mouseY, delta);
        // Swatches are drawn after the widgets so they sit on top of their buttons; the alpha byte
        // is forced to opaque because get returns 0xRRGGBB.
        for (Swatch s : swatches) {
            context.fill(s.x(), s.y(), s.x() + 12, s.y() + 12, 0xFF000000 | s.rgb().getAsInt());
            AbmTheme.border(context, s.x(), s.y(), s.x() + 12, s.y() + 12, AbmTheme.BORDER);
        }
    }
}
