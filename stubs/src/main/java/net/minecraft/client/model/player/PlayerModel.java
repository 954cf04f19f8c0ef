// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel {
    /**
     * Poses nothing; the client sets the limb angles from the state.
     */
    public void setupAnim(AvatarRenderState state) {
    }
}
