package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.PlayerStatsFeature;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds every action-bar line (the overlay text above the hotbar) to the player-stats
 * feature. Hooks {@code setActionBarText}; {@link ChatListenerOverlayMixin} feeds the
 * overlay messages that arrive through the chat listener to the same
 * {@link PlayerStatsFeature#onActionBarText}.
 */
@Mixin(ClientPacketListener.class)
public abstract class ActionBarTextMixin {

    /**
     * Runs at TAIL, after vanilla has handled the packet, so the stats feature sees each line only
     * once the action bar itself has been updated.
     */
    @Inject(method = "setActionBarText",
            at = @At("TAIL"))
    private void abdiksmod$onSetActionBarText(ClientboundSetActionBarTextPacket packet, CallbackInfo ci) {
        // getString() flattens the component to plain text, so styling never reaches the feature.
        PlayerStatsFeature.onActionBarText(packet.text().getString());
    }
}
