/*
 * Forwards two client packet events to TpsLagFeature. Each hook runs at the tail of its handler,
 * so vanilla has finished processing the packet first.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.TpsLagFeature;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.ping.ClientboundPongResponsePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the vanilla time and pong packets that {@link TpsLagFeature} reads from,
 * injecting at the tail of each packet handler.
 */
@Mixin(ClientPacketListener.class)
public abstract class ServerHealthPacketMixin {

    @Inject(method = "handleSetTime",
            at = @At("TAIL"))
    private void abdiksmod$onSetTime(ClientboundSetTimePacket packet, CallbackInfo ci) {
        // Only the arrival of a time packet is reported. No packet data is passed on.
        TpsLagFeature.onSetTimePacket();
    }

    @Inject(method = "handlePongResponse",
            at = @At("TAIL"))
    private void abdiksmod$onPongResponse(ClientboundPongResponsePacket packet, CallbackInfo ci) {
        // Passes on the time value carried by the pong response.
        TpsLagFeature.onPongResponse(packet.time());
    }
}
