/*
 * Tests HudLayout against the shared AbdiksConfig singleton and the Minecraft window. resolve must
 * clamp a stored position so the whole element stays on the GUI-scaled screen.
 * reflowIfScreenChanged must rescale stored positions and sizes when that screen size changes.
 * Each test starts from empty position and size maps and a zero reference size, because the config
 * object outlives any one test.
 */
package com.dordevia.abdiksmod.accessor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.gui.HudElement;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HudLayoutTest {
    /**
     * A fixed 100x20 element whose render methods do nothing, since only its id and dimensions
     * feed the layout maths.
     */
    private static final HudElement BOX = new HudElement() {
        @Override public String id() { return "test_box"; }
        @Override public int width() { return 100; }
        @Override public int height() { return 20; }
        @Override public void render(GuiGraphicsExtractor ctx, int x, int y) {}
        @Override public void renderPreview(GuiGraphicsExtractor ctx, int x, int y) {}
    };

    private final AbdiksConfig cfg = AbdiksConfig.get();

    @BeforeEach
    void reset() {
        cfg.hudPositions.clear();
        cfg.hudSizes.clear();
        // A zero reference size means no screen has been recorded yet, so the next reflow only
        // records the size and does not rescale.
        cfg.hudLayoutRefWidth = 0;
        cfg.hudLayoutRefHeight = 0;
        Minecraft.getInstance().getWindow().setSize(640, 480); // GUI-scaled 320x240
    }

    @Test
    void resolveKeepsTheWholeBoxOnScreen() {
        HudLayout.set("test_box", 300, -5);
        // On the 320x240 screen, x 300 is clamped to 320 - 100 = 220 and y -5 is clamped up to 0.
        assertArrayEquals(new int[] {220, 0}, HudLayout.resolve(BOX, 8, 8));
        Minecraft.getInstance().getWindow().setSize(160, 480); // narrower than the box
        // A window 160 wide scales to an 80-wide screen, narrower than the 100-wide box, and x is
        // pinned at 0 rather than going negative.
        assertArrayEquals(new int[] {0, 0}, HudLayout.resolve(BOX, 8, 8));
    }

    @Test
    void reflowRescalesPositionsPerAxisAndSizesUniformly() {
        HudLayout.reflowIfScreenChanged(); // first call only records 320x240
        HudLayout.set("test_box", 200, 100);
        cfg.hudSizes.put("test_box", new int[] {100, 50});

        Minecraft.getInstance().getWindow().setSize(320, 480); // 160x240
        HudLayout.reflowIfScreenChanged();

        // Only the width halved (320 to 160), so x goes 200 to 100 while y keeps 100.
        assertArrayEquals(new int[] {100, 100}, cfg.hudPositions.get("test_box"));
        // One factor, 0.5 here, scales both dimensions: 100x50 becomes 50x25 even though the
        // height did not change.
        assertArrayEquals(new int[] {50, 25}, cfg.hudSizes.get("test_box"));
        assertArrayEquals(new int[] {160, 240}, new int[] {cfg.hudLayoutRefWidth, cfg.hudLayoutRefHeight});
    }
}
