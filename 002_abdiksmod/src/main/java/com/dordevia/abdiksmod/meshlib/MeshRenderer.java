package com.dordevia.abdiksmod.meshlib;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Renders a {@link MeshModel} by submitting each part's triangles straight into the vertex buffer,
 * driven by a {@link MeshModel}/{@link ModelPart}/{@link PartPose} graph. Each part gets one
 * {@link RenderTypes#entityCutout} render type and a single
 * {@link SubmitNodeCollector#submitCustomGeometry} closure drawing every triangle of that part
 * back-to-back.
 *
 * <p>Each triangle is emitted as one quad whose fourth vertex repeats vertex 2 — a degenerate quad,
 * for drawing a triangle through a quad-based vertex consumer.
 */
public final class MeshRenderer {

    private MeshRenderer() {}

    public static void render(MeshModel model, Map<String, PartPose> poses, PoseStack poseStack,
                              SubmitNodeCollector collector, int lightCoords) {
        // 255 on every channel leaves the texture colour unchanged.
        render(model, poses, poseStack, collector, lightCoords, 255, 255, 255);
    }

    /**
     * Like {@link #render(MeshModel, Map, PoseStack, SubmitNodeCollector, int)}, but multiplies every
     * vertex colour by {@code tintRed}/{@code tintGreen}/{@code tintBlue} (255 = no tint). The
     * texture's own alpha is unaffected.
     */
    public static void render(MeshModel model, Map<String, PartPose> poses, PoseStack poseStack,
            SubmitNodeCollector collector, int lightCoords, int tintRed, int tintGreen, int tintBlue) {
        for (ModelPart part : model.drawOrder()) {
            poseStack.pushPose();

            // The parent chain is replayed inside each push/pop, so sibling parts don't compound
            // their transforms together.
            applyAncestorTransforms(model, part, poses, poseStack);
            // A part with no entry in poses renders at rest, because a null pose applies no
            // transform.
            applyPartTransform(part, poses.get(part.name()), poseStack);

            if (part.hasMesh()) {
                drawPart(part, poseStack, collector, lightCoords, tintRed, tintGreen, tintBlue);
            }
            poseStack.popPose();
        }
    }

    private static void applyAncestorTransforms(MeshModel model, ModelPart part, Map<String, PartPose> poses,
                                                PoseStack poseStack) {
        // Recursion applies the root's transform first and this part's parent last. Its depth
        // equals the hierarchy depth, which is finite because MeshModel rejects cycles.
        if (!part.hasParent()) return;
        ModelPart parent = model.part(part.parentName());
        applyAncestorTransforms(model, parent, poses, poseStack);
        applyPartTransform(parent, poses.get(parent.name()), poseStack);
    }

    /** Offset, then rotate x -> rotate y -> rotate z -> scale, anchored on {@code part}'s pivot. */
    private static void applyPartTransform(ModelPart part, PartPose pose, PoseStack poseStack) {
        if (pose == null || pose.isIdentity()) return;

        if (pose.offsetX != 0f || pose.offsetY != 0f || pose.offsetZ != 0f) {
            // The offset comes before the pivot translation, so this part's own rotation and scale
            // don't act on it.
            poseStack.translate(pose.offsetX, pose.offsetY, pose.offsetZ);
        }

        boolean rotates = pose.rotationX != 0f || pose.rotationY != 0f || pose.rotationZ != 0f;
        boolean scales = pose.scaleX != 1f || pose.scaleY != 1f || pose.scaleZ != 1f;
        // With only an offset, there is no need to move to the pivot and back.
        if (!rotates && !scales) return;

        // Move to the pivot, transform, move back, so rotation and scale happen around the pivot.
        // With pivot (0, 1, 0), a 90° Z rotation takes (1, 1, 0) to (0, 2, 0).
        poseStack.translate(part.pivotX(), part.pivotY(), part.pivotZ());
        // Each mulPose multiplies on the right, so a vertex is scaled first, then rotated about Z,
        // then Y, then X. Reordering these calls changes the result.
        if (pose.rotationX != 0f) poseStack.mulPose(Axis.XP.rotationDegrees(pose.rotationX));
        if (pose.rotationY != 0f) poseStack.mulPose(Axis.YP.rotationDegrees(pose.rotationY));
        if (pose.rotationZ != 0f) poseStack.mulPose(Axis.ZP.rotationDegrees(pose.rotationZ));
        if (scales) poseStack.scale(pose.scaleX, pose.scaleY, pose.scaleZ);
        poseStack.translate(-part.pivotX(), -part.pivotY(), -part.pivotZ());
    }

    private static void drawPart(ModelPart part, PoseStack poseStack, SubmitNodeCollector collector,
                                 int lightCoords, int tintRed, int tintGreen, int tintBlue) {
        // One render type per part, bound to that part's texture.
        RenderType renderType = RenderTypes.entityCutout(part.texture());
        MeshData mesh = part.mesh();

        collector.submitCustomGeometry(poseStack, renderType, (pose, buffer) -> {
            float[] data = mesh.data();
            int vertexCount = mesh.vertexCount();
            for (int i = 0; i < vertexCount; i += MeshData.VERTICES_PER_TRIANGLE) {
                // Emits vertices 0, 1, 2, 2 per triangle, so each triangle costs four buffer
                // vertices.
                for (int v = 0; v < 4; v++) {
                    int vertexIndex = i + (v == 3 ? 2 : v); // fourth vertex repeats vertex 2.
                    int base = vertexIndex * MeshData.FLOATS_PER_VERTEX;
                    // Reads position from offsets 0–2, normal from 3–5 and UV from 6–7, matching
                    // MeshData's layout. Alpha is always 255.
                    buffer.addVertex(pose, data[base], data[base + 1], data[base + 2])
                            .setColor(tintRed, tintGreen, tintBlue, 255)
                            .setUv(data[base + 6], data[base + 7])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(lightCoords)
                            .setNormal(pose, data[base + 3], data[base + 4], data[base + 5]);
                }
            }
        });
    }
}
