// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Collects what a frame draws. Nothing is rendered: text is recorded (plain string, position after
 * the pose transform, colour) so it can be read back; fills are dropped.
 */
public class GuiGraphicsExtractor {

    /** One piece of text drawn in this frame. */
    public record DrawnText(String text, int x, int y, int color) {
    }

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<DrawnText> drawn = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
    }

    public void text(Font font, Component text, int x, int y, int color) {
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        drawn.add(new DrawnText(text.getString(), Math.round(p.x), Math.round(p.y), color));
    }

    /** Text centred on x. */
    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    /** An item icon: recorded as its name in brackets at the slot's corner. */
    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) text(null, Component.literal("[" + stack.getHoverName().getString() + "]"), x, y, 0xFFFFFFFF);
    }

    /** The stack count over the icon, drawn as text when more than one. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only the count is recorded. The game also draws the durability bar and the cooldown
        // overlay here.
        if (stack.getCount() > 1) text(font, Component.literal(String.valueOf(stack.getCount())), x + 17 - font.width(String.valueOf(stack.getCount())), y + 9, 0xFFFFFFFF);
    }

    /** Text drawn, in drawing order. */
    public List<DrawnText> drawn() {
        return Collections.unmodifiableList(drawn);
    }
}
