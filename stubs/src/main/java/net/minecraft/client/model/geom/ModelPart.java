// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelPart {
    /**
     * Leaves the pose unchanged; the client applies the part's offset and rotation.
     */
    public void translateAndRotate(PoseStack poseStack) {
    }
}
