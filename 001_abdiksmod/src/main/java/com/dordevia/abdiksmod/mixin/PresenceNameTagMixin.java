package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.accessor.PresenceRoster;
import com.dordevia.abdiksmod.feature.presence.PresenceFeature;

import java.util.UUID;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Prepends a presence marker to the vanilla name tag for any
 * player whose UUID {@link PresenceFeature} reports as online.
 *
 * <p>Hooked on {@code EntityRenderer.getNameTag}, which runs often,
 * so the check is kept cheap. Non-players bail immediately.
 */
@Mixin(EntityRenderer.class)
public abstract class PresenceNameTagMixin {

    /**
     * Prepend the presence marker to any player whose UUID is
     * considered online. Non-player entities and offline users skip
     * the prepend entirely.
     *
     * <p>Runs at {@code RETURN} on {@code getNameTag} — after the
     * vanilla name has been computed, so we can wrap it without
     * reimplementing vanilla's name tag logic.
     */
    @Inject(method = "getNameTag", at = @At("RETURN"), cancellable = true)
    private void abdiksmod$prependPresenceMarker(
            Entity entity, CallbackInfoReturnable<Component> cir) {
        // The instanceof test comes first because it is cheapest. It drops every non-player entity
        // before any UUID lookup.
        if (!(entity instanceof Player)) return;
        UUID uuid = entity.getUUID();
        // Players not reported online keep the vanilla tag unchanged.
        if (!PresenceFeature.isOnline(uuid)) return;
        Component original = cir.getReturnValue();
        // A null tag means vanilla shows none. Leaving it null keeps the tag hidden instead of
        // showing a bare marker.
        if (original == null) return;
        // The roster picks the marker by UUID and wraps the vanilla name after it.
        cir.setReturnValue(PresenceRoster.prependMarker(uuid, original));
    }
}
