package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.BlockLightOverride;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies {@link BlockLightOverride} right after a chunk loads, so block-light overrides
 * in it can be applied.
 */
@Mixin(ClientLevel.class)
public abstract class ChunkLoadRelightMixin {

    /**
     * Runs at TAIL, so the chunk is already loaded when notified; pos is a chunk position, not a
     * block position.
     */
    @Inject(method = "onChunkLoaded", at = @At("TAIL"))
    private void abdiksmod$relightOverriddenBlocks(ChunkPos pos, CallbackInfo ci) {
        BlockLightOverride.onChunkLoaded(pos);
    }
}
