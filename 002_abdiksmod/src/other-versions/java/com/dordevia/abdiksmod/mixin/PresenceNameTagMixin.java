/*
 * Runs after an entity renderer computes a name tag. For a player whose UUID PresenceFeature
 * reports online, it replaces the tag with the version returned by PresenceRoster.prependMarker.
 * Non-players, offline players and null tags are left as vanilla returned them.
 */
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
 * Prepends the presence marker to an online player's floating nametag by rewriting the
 * value returned from {@code getNameTag}.
 */
@Mixin(EntityRenderer.class)
public abstract class PresenceNameTagMixin {

    /**
     * cancellable = true allows the returned name tag to be replaced at RETURN.
     */
    @Inject(method = "getNameTag",
            at = @At("RETURN"),
            cancellable = true)
    private void abdiksmod$prependPresenceMarker(Entity entity, CallbackInfoReturnable<Component> cir) {
        // Only players carry the presence marker, so every other entity keeps its vanilla tag.
        if (!(entity instanceof Player player)) {
            return;
        }
        UUID uuid = player.getUUID();
        if (!PresenceFeature.isOnline(uuid)) {
            return;
        }
        Component original = cir.getReturnValue();
        // A null tag is kept null rather than passed to prependMarker.
        if (original == null) {
            return;
        }
        cir.setReturnValue(PresenceRoster.prependMarker(uuid, original));
    }
}
