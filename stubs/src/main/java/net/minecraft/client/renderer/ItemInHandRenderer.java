// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws the held items in first person; each hand's height rises to 1 as its item is equipped. */
public class ItemInHandRenderer {
    private float mainHandHeight;
    private float offHandHeight;
    private float oMainHandHeight;
    private float oOffHandHeight;

    /**
     * Leaves the pose as it is; the client shifts it to the arm's side.
     */
    protected void applyItemArmTransform(PoseStack poseStack, HumanoidArm arm, float inverseArmHeight) {
    }

    protected void applyItemArmAttackTransform(PoseStack poseStack, HumanoidArm arm, float attack) {
    }

    protected void swingArm(float attack, PoseStack poseStack, int invert, HumanoidArm arm) {
    }

    public void renderItem(LivingEntity mob, ItemStack itemStack, ItemDisplayContext type, PoseStack poseStack,
                           SubmitNodeCollector submitNodeCollector, int lightCoords) {
    }
}
