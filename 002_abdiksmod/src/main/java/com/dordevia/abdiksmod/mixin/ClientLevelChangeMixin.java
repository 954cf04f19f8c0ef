package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.AbdiksModClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies the mod after {@code updateLevelInEngines}, i.e. whenever the client's level
 * has been swapped.
 */
@Mixin(Minecraft.class)
public abstract class ClientLevelChangeMixin {

    /**
     * Runs at TAIL, so onLevelChange runs after the swap has finished.
     */
    @Inject(method = "updateLevelInEngines", at = @At("TAIL"))
    private void abdiksmod$afterLevelChange(CallbackInfo ci) {
        AbdiksModClient.onLevelChange();
    }
}
