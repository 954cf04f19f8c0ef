package com.dordevia.abdiksmod.feature;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Floating-text billboard renderer using Mojang's own {@code Font}.
 *
 * <p>Labels captured in {@link #draw} and {@link #drawDynamic} are queued and
 * submitted later by {@link #drainInto}.
 *
 * <p>Layout: Vec3 world position; we subtract the camera position so the
 * effective {@code translate} values stay small enough for {@code Matrix4f}
 * (float). Billboard rotation uses the per-frame {@link Quaternionf} that
 * {@link #drainInto} is called with.
 *
 * <p>Distance handling:
 * <ul>
 * <li>{@link #draw} — static mode, callers must pre-scale.</li>
 * <li>{@link #drawDynamic} — auto-scale mode. The label's scale grows with
 *     camera-to-label distance (floored at 5 blocks); past 50 blocks the
 *     label is placed at exactly 50 blocks from the camera with the scale
 *     for that distance. This keeps far labels readable instead of vanishing
 *     into the cull plane.</li>
 * </ul>
 */
public final class WorldTextRenderer {
    private WorldTextRenderer() {}

    private record Label(Vec3 pos, Component text, float scale, int argb,
                         boolean seeThrough, boolean dynamic) {}

    /**
     * draw and drawDynamic only append here. Nothing is rendered until drainInto runs.
     */
    private static final List<Label> QUEUE = new ArrayList<>();

    public static void draw(Vec3 pos, Component text, float scale, int argb, boolean seeThrough) {
        QUEUE.add(new Label(pos, text, scale, argb, seeThrough, false));
    }

    public static void drawDynamic(Vec3 pos, Component text, int argb, boolean seeThrough) {
        QUEUE.add(new Label(pos, text, 1.0f, argb, seeThrough, true));
    }

    /** No-op; queued labels are submitted through {@link #drainInto}. */
    public static void flush() {
    }

    /**
     * Submit every queued label into the given {@link SubmitNodeCollector},
     * then clear the queue.
     */
    public static void drainInto(SubmitNodeCollector collector, Vec3 cameraPos, Quaternionf cameraRotation) {
        if (QUEUE.isEmpty()) return;
        Font font = Minecraft.getInstance().font;
        for (Label label : QUEUE) {
            // Compute render-space position + scale. drawDynamic caps the
            // render distance at 50 blocks by pulling the position toward the
            // camera, and scales the label by that capped distance.
            Vec3 renderPos = label.pos;
            float baseScale = label.scale;
            if (label.dynamic) {
                // The 5-block floor also keeps factor at 1 when a label sits on the camera, which
                // avoids a division by zero. For a label 120 blocks away: dist = 120, distRender =
                // 50, factor = 2.4. The label is placed 50 blocks out along the same direction,
                // with baseScale 50 / 12 ≈ 4.17.
                double dist = Math.max(5.0, Math.sqrt(
                        (label.pos.x - cameraPos.x) * (label.pos.x - cameraPos.x)
                      + (label.pos.y - cameraPos.y) * (label.pos.y - cameraPos.y)
                      + (label.pos.z - cameraPos.z) * (label.pos.z - cameraPos.z)));
                double distRender = Math.min(dist, 50.0);
                double factor = dist / distRender;
                renderPos = new Vec3(
                        cameraPos.x + (label.pos.x - cameraPos.x) / factor,
                        cameraPos.y + (label.pos.y - cameraPos.y) / factor,
                        cameraPos.z + (label.pos.z - cameraPos.z) / factor);
                baseScale = (float) (distRender / 12.0);
            }
            // The factor 0.05 converts font pixels to blocks. With scale 1, a label is 0.05 blocks
            // per pixel.
            float adjustedScale = baseScale * 0.05f;
            // This centres the text horizontally on its anchor.
            float x = -font.width(label.text) / 2.0f;

            PoseStack matrices = new PoseStack();
            matrices.pushPose();
            matrices.translate(
                    renderPos.x - cameraPos.x,
                    renderPos.y - cameraPos.y,
                    renderPos.z - cameraPos.z);
            matrices.mulPose(cameraRotation);
            // Negating y flips the text upright, because font y grows downward.
            matrices.scale(adjustedScale, -adjustedScale, adjustedScale);

            FormattedCharSequence text = label.text.getVisualOrderText();
            // SEE_THROUGH shows the label through blocks. POLYGON_OFFSET keeps it depth-tested
            // while nudging it off coplanar surfaces.
            Font.DisplayMode mode = label.seeThrough
                    ? Font.DisplayMode.SEE_THROUGH
                    : Font.DisplayMode.POLYGON_OFFSET;
            int fullBright = 0xF000F0; // FULL_BRIGHT light coords
            collector.order(1).submitText(
                    matrices, x, 0.0f, text, true, mode,
                    fullBright, label.argb, 0, 0);
            matrices.popPose();
        }
        QUEUE.clear();
    }
}
