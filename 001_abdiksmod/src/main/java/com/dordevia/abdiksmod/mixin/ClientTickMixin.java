/*
 * Hooks Minecraft's tick method at both ends, so AbdiksModClient.onStartTick runs before the
 * game's tick work and onEndTick runs after it, each given the client instance.
 */
package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.AbdiksModClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs the mod's tick work around each client tick: the start hooks at HEAD, the end hooks at RETURN. */
@Mixin(Minecraft.class)
public abstract class ClientTickMixin {

    @Inject(method = "tick", at = @At("HEAD"))
    private void abdiksmod$onStartTick(CallbackInfo ci) {
        // HEAD runs before any of the game's own tick work.
        AbdiksModClient.onStartTick((Minecraft) (Object) this);
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void abdiksmod$onEndTick(CallbackInfo ci) {
        // RETURN places the call before every return in tick, so the end hook runs even when tick
        // leaves early.
        AbdiksModClient.onEndTick((Minecraft) (Object) this);
    }
}
