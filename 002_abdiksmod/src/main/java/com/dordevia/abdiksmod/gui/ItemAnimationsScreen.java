/*
 * Builds a two-column form that writes held-item values straight into the shared config: scale,
 * X/Y/Z offset and yaw/pitch/roll on the left, three switches on the right. Each float row carries
 * its own allowed range.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.client.gui.screens.Screen;

/**
 * Held-item animation settings: size, offset and rotation of the first-person item, and the swing
 * and equip options ItemAnimationsMixin applies while Item Animations is on.
 */
public class ItemAnimationsScreen extends AbmFormScreen {
    public ItemAnimationsScreen(Screen parent) {
        super("Item Animations", parent);
    }

    @Override
    protected void addRows() {
        AbdiksConfig c = AbdiksConfig.get();
        columns(2);
        // Size starts at 0.1, so the item's scale can never be set to zero or below.
        floatField("Size", c.itemAnimSize, 0.1f, 5f, v -> c.itemAnimSize = v);
        floatField("X", c.itemAnimX, -3f, 3f, v -> c.itemAnimX = v);
        floatField("Y", c.itemAnimY, -3f, 3f, v -> c.itemAnimY = v);
        floatField("Z", c.itemAnimZ, -3f, 3f, v -> c.itemAnimZ = v);
        // The angle rows span one full turn, from -180 to 180 degrees.
        floatField("Yaw", c.itemAnimYaw, -180f, 180f, v -> c.itemAnimYaw = v);
        floatField("Pitch", c.itemAnimPitch, -180f, 180f, v -> c.itemAnimPitch = v);
        floatField("Roll", c.itemAnimRoll, -180f, 180f, v -> c.itemAnimRoll = v);
        nextColumn();
        toggle("No Swing", () -> c.itemAnimNoSwing, v -> c.itemAnimNoSwing = v);
        toggle("No Equip Reset", () -> c.itemAnimNoEquipReset, v -> c.itemAnimNoEquipReset = v);
        toggle("Sword Block", () -> c.itemAnimSwordBlockEnabled, v -> c.itemAnimSwordBlockEnabled = v);
    }
}
