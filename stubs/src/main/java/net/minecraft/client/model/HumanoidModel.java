// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class HumanoidModel extends EntityModel {
    public final ModelPart head = new ModelPart();
    public final ModelPart body = new ModelPart();
    public final ModelPart rightArm = new ModelPart();
    public final ModelPart leftArm = new ModelPart();
    public final ModelPart rightLeg = new ModelPart();
    public final ModelPart leftLeg = new ModelPart();

    public ModelPart getHead() {
        return head;
    }
}
