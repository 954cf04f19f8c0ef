/*
 * Tests that the spin shape loads its bundled cube mesh with one posed part. Its colour is the
 * configured RGB unless rainbow mode is on; then it shifts over time while staying a fully
 * saturated hue. Also tests that TpsLagFeature reports a stall only after time packets have
 * arrived too slowly for more than a second, and clears it when they are on time again. Both tests
 * use real sleeps, so they take a few seconds.
 */
package com.dordevia.abdiksmod.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.shapespin.ShapeSpinFeature;
import com.dordevia.abdiksmod.meshlib.MeshModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;

/** Shape spin and the TPS stall detector. */
class RenderAndInputTest {
    private final AbdiksConfig cfg = AbdiksConfig.get();

    @Test
    void shapeSpinLoadsTheBundledCubeAndCyclesItsColourInRainbowMode() throws InterruptedException {
        cfg.shapeSpinEnabled = true;
        cfg.shapeSpinShape = "cube";
        MeshModel cube = ShapeSpinFeature.model();
        assertNotNull(cube);
        // Six faces of two triangles each give 12.
        assertEquals(12, cube.triangleCount());
        assertEquals(1, ShapeSpinFeature.poses(cube).size());

        cfg.shapeSpinColor = 0x123456;
        cfg.shapeSpinRainbow = false;
        assertEquals(0x123456, ShapeSpinFeature.currentColor());
        cfg.shapeSpinRainbow = true;
        int first = ShapeSpinFeature.currentColor();
        // 400 ms is enough for the time-driven hue to move, so two reads differ.
        Thread.sleep(400);
        int later = ShapeSpinFeature.currentColor();
        assertNotEquals(first, later);
        for (int rgb : new int[] {first, later}) {
            // Full saturation and value: one channel at 255, one at 0.
            int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
            assertEquals(255, Math.max(r, Math.max(g, b)));
            assertEquals(0, Math.min(r, Math.min(g, b)));
        }
        // The config is shared, so the shape is switched off again for later tests.
        cfg.shapeSpinEnabled = false;
    }

    @Test
    void tpsLagReportsAStallAfterTimePacketsStopComing() throws InterruptedException {
        Minecraft mc = Minecraft.getInstance();
        mc.player = new LocalPlayer(mc.getConnection(), "Steve");
        // The first tick and two packets in quick succession set a healthy baseline.
        TpsLagFeature.onTick();
        TpsLagFeature.onSetTimePacket();
        TpsLagFeature.onSetTimePacket(); // on time: healthy
        TpsLagFeature.onTick();
        assertFalse(TpsLagFeature.isStalled());

        Thread.sleep(2100); // no time packet for over two seconds: under 10 TPS
        TpsLagFeature.onSetTimePacket();
        TpsLagFeature.onTick();
        assertFalse(TpsLagFeature.isStalled()); // not sustained yet
        // A further 1.05 s without recovery keeps the slow state past one second, which turns it
        // into a stall.
        Thread.sleep(1050);
        TpsLagFeature.onTick();
        assertTrue(TpsLagFeature.isStalled());
        // The reported length covers at least the 1.05 s waited.
        assertTrue(TpsLagFeature.getStallSecondsPrecise() >= 1.0);

        TpsLagFeature.onSetTimePacket(); // back on time
        TpsLagFeature.onTick();
        assertFalse(TpsLagFeature.isStalled());
        // Drains anything the detector sent, so later tests start with an empty queue.
        mc.getConnection().takeSent();
    }
}
