/*
 * Tracks a Simon Says device on floor 7 from block-change events and boxes the buttons still to
 * press. onBlockUpdate learns the sequence from display blocks turning into sea lanterns. It also
 * counts correct button presses and resets on the start button or a wrong press. render reads the
 * same list and counter and queues one through-walls box per remaining button. Both methods share
 * the order list and progress under the class lock.
 */
package com.dordevia.abdiksmod.feature.simonsays;

import com.dordevia.abdiksmod.accessor.DungeonState;
import com.dordevia.abdiksmod.feature.WorldBoxRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * F7/M7 Simon Says device: learns the button order from the display's flashes and boxes the
 * buttons still to press (next, second, rest). The device is a 4x4 grid: the display at x = 111
 * lights up as sea lanterns, the matching buttons sit at x = 110 on the same y/z.
 *
 * <p>A new flash appends its button; a correct press advances; a wrong press or the start button
 * resets the sequence; buttons vanishing (end of a round) restart the count from the first one.
 */
public final class SimonSaysFeature {

    private SimonSaysFeature() {}

    private static final int BUTTON_X = 110;
    private static final int DISPLAY_X = 111;
    /**
     * Inclusive y and z bounds of the 4x4 grid; x picks the display or the button column.
     */
    private static final int MIN_Y = 120, MAX_Y = 123, MIN_Z = 92, MAX_Z = 95;
    /**
     * The start button sits just outside the grid, at z 91.
     */
    private static final BlockPos START_BUTTON = new BlockPos(BUTTON_X, 121, 91);

    private static final int NEXT_RGB = 0x55FF55;
    private static final int SECOND_RGB = 0xFFFF55;
    private static final int REST_RGB = 0xFF5555;

    /** Button positions in the order they flashed. */
    private static final List<BlockPos> order = new ArrayList<>();
    /** How many buttons of this round are already pressed. */
    private static int progress = 0;

    /** A block of the loaded level changed; {@code previous} is null when nothing changed. */
    public static synchronized void onBlockUpdate(BlockPos pos, BlockState previous, BlockState current) {
        // A null state on either side leaves no change to judge, so the event is skipped.
        if (previous == null || current == null) return;
        if (DungeonState.floorNumber() != 7) return;
        // Checked before the grid bounds, since the start button's z lies outside them.
        if (pos.equals(START_BUTTON)) {
            if (pressed(previous, current)) reset();
            return;
        }
        int y = pos.getY(), z = pos.getZ();
        if (y < MIN_Y || y > MAX_Y || z < MIN_Z || z > MAX_Z) return;

        if (pos.getX() == DISPLAY_X) {
            // A display block lighting up shows one step; only a button not yet known is new.
            if (current.is(Blocks.SEA_LANTERN) && !previous.is(Blocks.SEA_LANTERN)) {
                BlockPos button = new BlockPos(BUTTON_X, y, z);
                // A repeated flash of a known button is ignored, so each button appears in the
                // list once.
                if (!order.contains(button)) order.add(button);
            }
        } else if (pos.getX() == BUTTON_X) {
            if (pressed(previous, current)) {
                // A press counts only if it is the next expected button. With order [A,B,C] and
                // progress 1, pressing B makes progress 2, while pressing C resets everything.
                if (progress < order.size() && order.get(progress).equals(pos)) {
                    progress++;
                } else {
                    reset();
                }
            } else if (previous.getBlock() instanceof ButtonBlock && !(current.getBlock() instanceof ButtonBlock)) {
                // The buttons are taken away while the device shows the next round.
                progress = 0;
            }
        }
    }

    /** Boxes the buttons still to press this round in the Next, Second and Rest colours, on floor 7 only. */
    public static synchronized void render() {
        if (DungeonState.floorNumber() != 7) return;
        for (int i = progress; i < order.size(); i++) {
            // The first remaining button is green, the one after it yellow, and the rest red. With
            // progress 2 of 5 buttons, indices 2, 3 and 4 get next, second and rest.
            int rgb = i == progress ? NEXT_RGB : i == progress + 1 ? SECOND_RGB : REST_RGB;
            BlockPos b = order.get(i);
            // A thin slab on the button's +x side: x spans 0.8 to 1.0 of the block and y and z
            // span 0.3 to 0.7. It is drawn through walls at alpha 0.8.
            WorldBoxRenderer.drawBox(b.getX() + 0.8, b.getY() + 0.3, b.getZ() + 0.3,
                    b.getX() + 1.0, b.getY() + 0.7, b.getZ() + 0.7,
                    ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 0.8f, false);
        }
    }

    private static boolean pressed(BlockState previous, BlockState current) {
        // True only on an unpowered-to-powered change, so a button that stays powered across
        // updates counts once.
        return current.getBlock() instanceof ButtonBlock && current.getValue(ButtonBlock.POWERED)
                && !(previous.getBlock() instanceof ButtonBlock && previous.getValue(ButtonBlock.POWERED));
    }

    /** Forgets the learned order (a wrong press, the start button or a level change). */
    public static synchronized void reset() {
        order.clear();
        progress = 0;
    }
}
