/*
 * Lets code that holds only a render state read and write the profile UUID attached to it, through
 * one getter and one setter.
 */
package com.dordevia.abdiksmod.feature.playersize;

import java.util.UUID;

/**
 * Added to the avatar render state by PlayerSizeRenderStateMixin: the rendered player's profile
 * UUID, so render steps can look up its scale without the entity. Null until set.
 */
public interface PlayerSizeStateAccessor {
    UUID abdiksmod$getProfileUuid();

    void abdiksmod$setProfileUuid(UUID uuid);
}
