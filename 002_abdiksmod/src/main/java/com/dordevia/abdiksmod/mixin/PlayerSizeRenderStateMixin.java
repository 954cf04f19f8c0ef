/*
 * Adds a UUID field to every avatar render state and implements PlayerSizeStateAccessor on it, so
 * code holding only the state can store and read a profile UUID.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.playersize.PlayerSizeStateAccessor;

import java.util.UUID;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AvatarRenderState.class)
public abstract class PlayerSizeRenderStateMixin implements PlayerSizeStateAccessor {

    /**
     * Holds null until a setter call stores a value.
     */
    @Unique
    private UUID abdiksmod$profileUuid;

    @Override
    public UUID abdiksmod$getProfileUuid() {
        return abdiksmod$profileUuid;
    }

    @Override
    public void abdiksmod$setProfileUuid(UUID uuid) {
        abdiksmod$profileUuid = uuid;
    }
}
