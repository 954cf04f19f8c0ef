/*
 * Runs after vanilla has computed a tab-list display name. For a profile id that PresenceFeature
 * reports online, it replaces that name with the version returned by PresenceRoster.prependMarker,
 * and any other entry is left as vanilla built it.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.accessor.PresenceRoster;
import com.dordevia.abdiksmod.feature.presence.PresenceFeature;

import java.util.UUID;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Prepends the presence marker to an online player's tab-list entry by rewriting the
 * value returned from {@code getNameForDisplay}.
 */
@Mixin(value = PlayerTabOverlay.class, priority = 2000)
public abstract class PresenceTabListMixin {

    /**
     * cancellable = true is what allows setReturnValue to replace the result at RETURN.
     */
    @Inject(method = "getNameForDisplay",
            at = @At("RETURN"),
            cancellable = true)
    private void abdiksmod$prependPresenceMarker(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
        UUID uuid = info.getProfile().id();
        // Offline players keep the vanilla name untouched.
        if (!PresenceFeature.isOnline(uuid)) return;
        Component original = cir.getReturnValue();
        // A null name is returned as is rather than passed to prependMarker.
        if (original == null) return;
        cir.setReturnValue(PresenceRoster.prependMarker(uuid, original));
    }
}
