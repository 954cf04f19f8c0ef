package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.PlayerStatsFeature;

import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds overlay (action-bar) messages handled by {@code ChatListener.handleOverlay} to the
 * player-stats feature. Does not cancel, so the message is still shown as usual.
 */
@Mixin(ChatListener.class)
public abstract class ChatListenerOverlayMixin {

    /**
     * Runs at HEAD, before vanilla shows the overlay, and never cancels it.
     */
    @Inject(method = "handleOverlay",
            at = @At("HEAD"))
    private void abdiksmod$onHandleOverlay(Component message, CallbackInfo ci) {
        // Plain text only, because getString() drops the styling.
        PlayerStatsFeature.onActionBarText(message.getString());
    }
}
