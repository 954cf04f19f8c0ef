/*
 * Edits one mesh project's placement settings in place. Attach point and view mode are cycled by
 * buttons that write straight into the project object. Offset, rotation, scale and animation sit
 * in text fields and reach the project only when save runs. Save, and Done, which calls save
 * before returning to the parent, parse each number field, keep the project's current value for
 * any field that fails to parse, then save the whole config. Reload from disk passes the project
 * to CustomMeshFeature, and each frame the screen reads that feature's folder, error and model
 * state for its status lines.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.CustomMeshFeature;
import com.dordevia.abdiksmod.feature.CustomMeshProject;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Per-project settings — attach point, view mode, offset/rotation/scale/animation, the project's folder,
 * on-disk load status/errors, and a reload button.
 */
public class CustomMeshProjectEditScreen extends AbmScreen {
    private final Screen parent;
    private final CustomMeshProject project;

    private Button attachPointButton;
    private Button viewModeButton;
    private EditBox offsetXField;
    private EditBox offsetYField;
    private EditBox offsetZField;
    private EditBox rotXField;
    private EditBox rotYField;
    private EditBox rotZField;
    private EditBox scaleField;
    private EditBox animationField;

    /**
     * Set during init just below the Save row; extractRenderState draws the folder line and the
     * load-status line from it.
     */
    private int statusY;

    public CustomMeshProjectEditScreen(Screen parent, CustomMeshProject project) {
        super(Component.literal("Custom Mesh: " + project.name));
        this.parent = parent;
        this.project = project;
    }

    @Override
    protected void init() {
        super.init();
        int centerX = this.width / 2;
        int fieldWidth = 60;
        int y = HEADER_HEIGHT + 24;

        // Attach point and view mode change on the project at each click but are not saved to disk
        // until Save or Done runs.
        this.attachPointButton = this.addRenderableWidget(AbmButton.create(
            Component.literal("Attaches to: " + project.attachPoint),
            btn -> {
                project.attachPoint = CustomMeshProject.nextAttachPoint(project.attachPoint);
                attachPointButton.setMessage(Component.literal("Attaches to: " + project.attachPoint));
            }).bounds(centerX - 100, y, 200, 20).build());
        y += 24;

        this.viewModeButton = this.addRenderableWidget(AbmButton.create(
            Component.literal(viewModeLabel()),
            btn -> {
                project.viewMode = CustomMeshProject.nextViewMode(project.viewMode);
                viewModeButton.setMessage(Component.literal(viewModeLabel()));
            }).bounds(centerX - 100, y, 200, 20).build());
        y += 36;

        // Three number fields side by side per row (X / Y / Z), under a label drawn in extractRenderState.
        this.offsetXField = numberField(centerX - 100, y, fieldWidth, String.valueOf(project.offsetX));
        this.offsetYField = numberField(centerX - 30, y, fieldWidth, String.valueOf(project.offsetY));
        this.offsetZField = numberField(centerX + 40, y, fieldWidth, String.valueOf(project.offsetZ));
        y += 32;

        this.rotXField = numberField(centerX - 100, y, fieldWidth, String.valueOf(project.rotX));
        this.rotYField = numberField(centerX - 30, y, fieldWidth, String.valueOf(project.rotY));
        this.rotZField = numberField(centerX + 40, y, fieldWidth, String.valueOf(project.rotZ));
        y += 32;

        this.scaleField = numberField(centerX - 30, y, fieldWidth, String.valueOf(project.scale));
        y += 32;

        // Unlike the number fields, this text is not parsed; save stores it trimmed, and an empty
        // value stays empty.
        this.animationField = new EditBox(this.font, centerX - 100, y, 200, 20, Component.literal(""));
        this.animationField.setMaxLength(64);
        this.animationField.setValue(project.animation);
        this.animationField.setHint(Component.literal("(gltf only) animation name, blank = first"));
        this.addRenderableWidget(this.animationField);
        y += 32;

        this.addRenderableWidget(AbmButton.create(Component.literal("Save"), btn -> save())
            .bounds(centerX - 155, y, 100, 20).build());
        // Reload does not run save, so edits still sitting in the text fields are not applied to
        // the project first.
        this.addRenderableWidget(AbmButton.create(Component.literal("Reload from disk"),
            btn -> CustomMeshFeature.reload(project))
            .bounds(centerX - 50, y, 200, 20).build());
        this.statusY = y + 28;

        this.addRenderableWidget(AbmButton.create(Component.literal("Done"), btn -> {
            save();
            this.minecraft.gui.setScreen(this.parent);
        }).bounds(centerX - 50, this.height - 30, 100, 20).build());
    }

    /**
     * Creates, caps at 16 characters, fills and registers one numeric field; no input filter is
     * set, so any text can be typed and is only checked when save parses it.
     */
    private EditBox numberField(int x, int y, int width, String initial) {
        EditBox box = new EditBox(this.font, x, y, width, 20, Component.literal(""));
        box.setMaxLength(16);
        box.setValue(initial);
        this.addRenderableWidget(box);
        return box;
    }

    /**
     * Any view mode other than FIRST_PERSON is labeled Third Person.
     */
    private String viewModeLabel() {
        return "View: " + ("FIRST_PERSON".equals(project.viewMode) ? "First Person" : "Third Person");
    }

    /**
     * Trims first, so "  2.5 " gives 2.5; text parseFloat rejects, such as "1,5" or an empty
     * field, returns fallback, leaving that setting unchanged.
     */
    private float parseFloatOrDefault(EditBox box, float fallback) {
        try {
            return Float.parseFloat(box.getValue().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void save() {
        project.offsetX = parseFloatOrDefault(offsetXField, project.offsetX);
        project.offsetY = parseFloatOrDefault(offsetYField, project.offsetY);
        project.offsetZ = parseFloatOrDefault(offsetZField, project.offsetZ);
        project.rotX = parseFloatOrDefault(rotXField, project.rotX);
        project.rotY = parseFloatOrDefault(rotYField, project.rotY);
        project.rotZ = parseFloatOrDefault(rotZField, project.rotZ);
        project.scale = parseFloatOrDefault(scaleField, project.scale);
        project.animation = animationField.getValue().trim();
        AbdiksConfig.get().save();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        this.renderAbmBackground(context);

        int centerX = this.width / 2;
        // These y values repeat init's layout sums. With HEADER_HEIGHT 16, the offset row sits at
        // 16 + 24 + 24 + 36 = 100 and its label at 88, 12 pixels above. Changing the spacing in
        // init means changing these sums too.
        context.text(this.font, Component.literal("Offset (X / Y / Z, blocks):"), centerX - 100, HEADER_HEIGHT + 24 + 24 + 36 - 12, 0xFFAAAAAA);
        context.text(this.font, Component.literal("Rotation (X / Y / Z, degrees):"), centerX - 100, HEADER_HEIGHT + 24 + 24 + 36 + 32 - 12, 0xFFAAAAAA);
        context.text(this.font, Component.literal("Scale:"), centerX - 30, HEADER_HEIGHT + 24 + 24 + 36 + 32 + 32 - 12, 0xFFAAAAAA);
        context.text(this.font, Component.literal("Animation (glTF only, blank = first):"), centerX - 100, this.animationField.getY() - 12, 0xFFAAAAAA);

        context.centeredText(this.font, Component.literal("Folder: " + CustomMeshFeature.projectFolder(project.name)), centerX, this.statusY, 0xFF888888);
        // An error line takes precedence over Loaded OK; with neither an error nor a loaded model,
        // no status line is drawn.
        String error = CustomMeshFeature.lastError(project);
        if (error != null) {
            context.centeredText(this.font, Component.literal(error), centerX, this.statusY + 12, 0xFFFF5555);
        } else if (CustomMeshFeature.model(project) != null) {
            context.centeredText(this.font, Component.literal("Loaded OK"), centerX, this.statusY + 12, 0xFF55FF55);
        }

        // super runs last so the widgets draw over the backdrop and the labels.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }
}
