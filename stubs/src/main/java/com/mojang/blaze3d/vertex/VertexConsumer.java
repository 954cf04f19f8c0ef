// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4fc;

/** Receives vertices; each setter returns this consumer so calls chain. */
public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int lightCoords);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
