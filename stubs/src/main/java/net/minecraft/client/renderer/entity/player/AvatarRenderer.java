// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

/** Renders players and other avatars with the player model. */
public class AvatarRenderer extends LivingEntityRenderer {
    public AvatarRenderer() {
        super(new PlayerModel());
    }
}
