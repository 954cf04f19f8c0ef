// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** The survival inventory; here only its entity preview, recorded as the entity's name in angle brackets. */
public class InventoryScreen {
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1,
            int scale, float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        graphics.text(Minecraft.getInstance().font, Component.literal("<" + entity.getName().getString() + ">"), x0, y0, 0xFFFFFFFF);
    }
}
