package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.BlockEntityOverrideManager;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Queues a block-entity override scan for every chunk received from the server, after
 * vanilla has handled the chunk packet.
 */
@Mixin(ClientPacketListener.class)
public abstract class ChunkLoadBlockEntityOverrideMixin {

    /**
     * The listener's client level, passed to the scan queue together with the chunk coordinates.
     */
    @Shadow private ClientLevel level;

    /**
     * Runs at TAIL, after vanilla has handled the packet. packet.getX() and getZ() are chunk
     * coordinates, not block coordinates.
     */
    @Inject(method = "handleLevelChunkWithLight",
            at = @At("TAIL"))
    private void abdiksmod$scanNewChunk(ClientboundLevelChunkWithLightPacket packet,
                                        CallbackInfo ci) {
        // Only queue the chunk here; the scan itself is done by the feature.
        BlockEntityOverrideManager.enqueueChunkScan(level, packet.getX(), packet.getZ());
    }
}
