/*
 * Draws a semi-transparent panel with a 9×3 grid and fills each cell i from inventory slot 9 + i,
 * so cell 0 is slot 9 and cell 26 is slot 35. With no player every cell stays empty. The preview
 * simply calls render, so it shows the live inventory.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.RarityCircleFeature;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The player's main inventory (slots 9-35, without the hotbar) as three rows of nine slots, each
 * item over its rarity circle with its count.
 */
public class InventoryHudElement implements HudElement {
    private static final int SLOT = 18;
    private static final int PAD = 2;

    @Override
    public boolean isEnabled() {
        return AbdiksConfig.get().inventoryHudEnabled;
    }

    @Override
    public String id() {
        return "inventory";
    }

    @Override
    public int width() {
        // 9 × 18 + 2 × 2 gives 166 px; height works the same way, 3 × 18 + 4 = 58.
        return 9 * SLOT + 2 * PAD;
    }

    @Override
    public int height() {
        return 3 * SLOT + 2 * PAD;
    }

    @Override
    public void render(GuiGraphicsExtractor context, int x, int y) {
        Minecraft client = Minecraft.getInstance();
        Inventory inventory = client.player != null ? client.player.getInventory() : null;
        context.fill(x, y, x + width(), y + height(), 0x80000000);
        for (int i = 0; i < 27; i++) {
            // i % 9 is the column and i / 9 is the row, so i = 10 sits in column 1, row 1.
            int sx = x + PAD + (i % 9) * SLOT;
            int sy = y + PAD + (i / 9) * SLOT;
            // Stopping one pixel short of SLOT leaves a 1 px gap between cells.
            context.fill(sx, sy, sx + SLOT - 1, sy + SLOT - 1, 0x40FFFFFF);
            ItemStack stack = inventory != null ? inventory.getItem(9 + i) : ItemStack.EMPTY;
            if (stack.isEmpty()) continue;
            // The circle is drawn first so that the item and its count appear on top of it.
            RarityCircleFeature.render(context, stack, sx + 1, sy + 1);
            context.item(stack, sx + 1, sy + 1);
            context.itemDecorations(client.font, stack, sx + 1, sy + 1);
        }
    }

    @Override
    public void renderPreview(GuiGraphicsExtractor context, int x, int y) {
        render(context, x, y);
    }
}
