// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer.entity.state;

import com.dordevia.abdiksmod.feature.playersize.PlayerSizeStateAccessor;

import java.util.UUID;

/** Implements the accessor PlayerSizeRenderStateMixin adds in the game. */
public class AvatarRenderState extends HumanoidRenderState implements PlayerSizeStateAccessor {
    private UUID profileUuid;

    @Override
    public UUID abdiksmod$getProfileUuid() {
        return profileUuid;
    }

    @Override
    public void abdiksmod$setProfileUuid(UUID uuid) {
        profileUuid = uuid;
    }
}
