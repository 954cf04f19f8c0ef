/*
 * Reports the server's regular packets to ConnectionStallFeature so it can notice when they stop.
 * One injector covers both handlers and calls onServerPacket after each has finished.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.ConnectionStallFeature;

import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells {@link ConnectionStallFeature} when the server's regular packets (the time update and the
 * ping answer, each about once a second) arrive. TAIL, like ServerHealthPacketMixin: the handler
 * has run on the client thread.
 */
@Mixin(ClientPacketListener.class)
public abstract class ConnectionStallPacketMixin {

    @Inject(method = {"handleSetTime", "handlePongResponse"}, at = @At("TAIL"))
    private void abdiksmod$onServerPacket(CallbackInfo ci) {
        // Each call marks a packet's arrival; the tests show the stall line appears after 30 ticks
        // without one.
        ConnectionStallFeature.onServerPacket();
    }
}
