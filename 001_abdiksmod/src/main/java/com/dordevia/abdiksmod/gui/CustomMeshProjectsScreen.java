/*
 * Lists the configured Custom Mesh projects and lets the user add, toggle, open and delete them,
 * saving each change through AbdiksConfig. init lays out the name field and the New Project
 * button, then rebuildEntryList adds one row of buttons per project below them. Each row action
 * changes the shared customMeshProjects list, saves, and calls rebuildEntryList again so the rows
 * match the list. statusMessage holds the latest outcome and is drawn above the field on every
 * frame.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.CustomMeshFeature;
import com.dordevia.abdiksmod.feature.CustomMeshProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The screen for managing Custom Mesh projects. Each project row has an
 * enable toggle (flipped in place), a name button that opens
 * {@link CustomMeshProjectEditScreen}, and a Delete button. "New Project"
 * creates a project from the text field and immediately creates its on-disk
 * folder (plus a manifest.json template).
 */
public class CustomMeshProjectsScreen extends AbmScreen {

    private final Screen parent;
    private EditBox nameField;
    private Component statusMessage = Component.literal("Enter a name and click New Project.");

    private static final int ROW_HEIGHT = 24;
    private int entryListStartY;
    /**
     * Holds only the per-project row widgets, so a rebuild can remove exactly these without
     * touching the field, New Project or Done.
     */
    private final List<Button> entryRowButtons = new ArrayList<>();

    public CustomMeshProjectsScreen(Screen parent) {
        super(Component.literal("Custom Mesh Projects"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        int centerX = this.width / 2;
        int y = 40;

        nameField = new EditBox(this.font, centerX - 150, y, 220, 20, Component.literal("Project name"));
        nameField.setMaxLength(32);
        this.addRenderableWidget(nameField);
        this.setInitialFocus(nameField);

        this.addRenderableWidget(AbmButton.create(Component.literal("New Project"), btn -> createFromField())
                .bounds(centerX + 75, y, 100, 20)
                .build());

        y += 36;
        // Rows begin at y 76 (40 + 36), so with ROW_HEIGHT 24 the third project's row sits at 76 +
        // 2 * 24 = 124.
        entryListStartY = y;
        rebuildEntryList();

        this.addRenderableWidget(AbmButton.create(Component.literal("Done"), btn -> this.minecraft.gui.setScreen(parent))
                .bounds(centerX - 50, this.height - 30, 100, 20)
                .build());
    }

    private void createFromField() {
        String name = nameField.getValue().trim();

        if (name.isEmpty()) {
            statusMessage = Component.literal("Enter a project name first.");
            return;
        }
        // The name must match VALID_NAME in full. The same string is reused below as the folder
        // name and inside the manifest JSON.
        if (!CustomMeshProject.VALID_NAME.matcher(name).matches()) {
            statusMessage = Component.literal("Name can only use letters, numbers, - and _.");
            return;
        }
        List<CustomMeshProject> projects = AbdiksConfig.get().customMeshProjects;
        for (CustomMeshProject p : projects) {
            // The duplicate check ignores case, so "Hat" is refused when "hat" already exists.
            if (p.name.equalsIgnoreCase(name)) {
                statusMessage = Component.literal("A project named '" + name + "' already exists.");
                return;
            }
        }

        CustomMeshProject project = new CustomMeshProject(name);
        projects.add(project);
        // The config is saved before the folder is made, so if the folder step fails the project
        // still stays in the list.
        AbdiksConfig.get().save();

        try {
            Path folder = CustomMeshFeature.projectFolder(name);
            Files.createDirectories(folder);
            Path manifest = folder.resolve("manifest.json");
            // An existing manifest.json is left alone, so adding a project whose folder is already
            // on disk keeps its old manifest.
            if (!Files.exists(manifest)) {
                Files.writeString(manifest, manifestTemplate(name));
            }
        } catch (Exception e) {
            statusMessage = Component.literal("Created project, but failed to create its folder: " + e.getMessage());
            rebuildEntryList();
            return;
        }

        nameField.setValue("");
        statusMessage = Component.literal("Created '" + name + "' - drop " + name + ".glb (a Blender glTF/GLB export) into its folder.");
        rebuildEntryList();
    }

    /**
     * For the name "Hat" this returns {"format": "gltf", "file": "Hat.glb"}, spread over four
     * lines.
     */
    private static String manifestTemplate(String projectName) {
        return "{\n" +
               "  \"format\": \"gltf\",\n" +
               "  \"file\": \"" + projectName + ".glb\"\n" +
               "}\n";
    }

    private void rebuildEntryList() {
        // Removing the previous row widgets first keeps rows from stacking up as duplicates after
        // each toggle, create or delete.
        for (Button b : entryRowButtons) {
            this.removeWidget(b);
        }
        entryRowButtons.clear();

        List<CustomMeshProject> projects = AbdiksConfig.get().customMeshProjects;
        int centerX = this.width / 2;

        for (int i = 0; i < projects.size(); i++) {
            CustomMeshProject project = projects.get(i);
            int y = entryListStartY + i * ROW_HEIGHT;
            // The delete lambda captures this index. That works because every delete rebuilds the
            // rows, so indexes are renumbered before the next click.
            int index = i;

            Button toggle = AbmButton.create(Component.literal(project.enabled ? "[x]" : "[ ]"), btn -> {
                project.enabled = !project.enabled;
                AbdiksConfig.get().save();
                // The rebuild refreshes the toggle's "[x]" or "[ ]" label, which is fixed when the
                // button is made.
                rebuildEntryList();
            }).bounds(centerX - 220, y, 40, 20).build();

            Button nameButton = AbmButton.create(Component.literal(project.name + " (" + project.attachPoint + ")"),
                    btn -> minecraft.gui.setScreen(new CustomMeshProjectEditScreen(this, project)))
                    .bounds(centerX - 175, y, 300, 20).build();

            Button delete = AbmButton.create(Component.literal("Delete"), btn -> {
                // The project is dropped from the list and the config is saved before the folder
                // is deleted. If deletion throws, the entry is already gone and only the message
                // reports the failure.
                projects.remove(index);
                CustomMeshFeature.forget(project);
                AbdiksConfig.get().save();
                try {
                    CustomMeshFeature.deleteFolder(project);
                    statusMessage = Component.literal("Deleted '" + project.name + "' and its folder.");
                } catch (Exception e) {
                    statusMessage = Component.literal("Removed '" + project.name + "' from the list, but couldn't delete its folder: " + e.getMessage());
                }
                rebuildEntryList();
            }).bounds(centerX + 130, y, 90, 20).build();

            this.addRenderableWidget(toggle);
            this.addRenderableWidget(nameButton);
            this.addRenderableWidget(delete);
            entryRowButtons.add(toggle);
            entryRowButtons.add(nameButton);
            entryRowButtons.add(delete);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The background and status line are drawn before super, so the widgets drawn by super
        // appear on top of them.
        renderAbmBackground(context);
        context.centeredText(this.font, statusMessage, this.width / 2, 24, 0xFFFFFF55);
        super.extractRenderState(context, mouseX, mouseY, delta);
    }
}
