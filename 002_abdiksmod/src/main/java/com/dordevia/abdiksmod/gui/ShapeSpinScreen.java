/*
 * Builds a one-column form that writes the shape spin settings into the shared config; the shape
 * name is checked against bundled resources before it is accepted.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.gui.screens.Screen;

/**
 * Shape Spin settings: which bundled shape ({@code assets/abdiksmod/shapes/<name>.json}), its spin
 * speed, its size (within the config's SHAPE_SPIN_SIZE_MIN..MAX), its colour, or rainbow colours.
 */
public class ShapeSpinScreen extends AbmFormScreen {
    public ShapeSpinScreen(Screen parent) {
        super("Shape Spin", parent);
    }

    @Override
    protected void addRows() {
        AbdiksConfig c = AbdiksConfig.get();
        field("Shape", c.shapeSpinShape, s -> {
            // Only lowercase letters, digits and underscores pass, so the name cannot add folders
            // or dots to the resource path; the file must then exist on the class loader. Example:
            // "cube" passes only if assets/abdiksmod/shapes/cube.json is bundled.
            if (!s.matches("[a-z0-9_]+")
                    || ShapeSpinScreen.class.getClassLoader().getResource("assets/abdiksmod/shapes/" + s + ".json") == null) {
                return "Shape: no bundled shape \"" + s + "\"";
            }
            c.shapeSpinShape = s;
            return null;
        });
        // The range is symmetric around zero; 1440 deg/s is four turns a second.
        floatField("Speed (deg/s)", c.shapeSpinSpeedDegreesPerSecond, -1440f, 1440f, v -> c.shapeSpinSpeedDegreesPerSecond = v);
        floatField("Size", c.shapeSpinSizeScale, AbdiksConfig.SHAPE_SPIN_SIZE_MIN, AbdiksConfig.SHAPE_SPIN_SIZE_MAX,
                v -> c.shapeSpinSizeScale = v);
        colorButton("Colour", () -> c.shapeSpinColor, v -> c.shapeSpinColor = v);
        toggle("Rainbow", () -> c.shapeSpinRainbow, v -> c.shapeSpinRainbow = v);
    }
}
