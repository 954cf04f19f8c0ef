package com.dordevia.abdiksmod.mixin;

import com.dordevia.abdiksmod.feature.CustomCapeFeature;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Patches {@link AbstractClientPlayer#getSkin()} to override the
 * cape layer of the returned {@link PlayerSkin} when
 * {@link CustomCapeFeature#isActive()} is true and the player is
 * the local user. Other players render their normal capes.
 *
 * <p>We use {@code with(Patch)} to hand back a new {@code PlayerSkin}
 * whose cape field points at our registered texture:
 * <pre>skin.with(new Patch(Optional.empty(),
 *       Optional.of(ClientAsset.ResourceTexture),
 *       Optional.empty(), Optional.empty()))</pre>
 * Empty arg = preserve original, present arg = override.
 */
@Mixin(AbstractClientPlayer.class)
public class CustomCapeMixin {

    /**
     * At RETURN vanilla has built the full skin, so only the cape slot needs replacing.
     */
    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void abdiksmod$overrideCape(CallbackInfoReturnable<PlayerSkin> cir) {
        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
        // equals against a null local player is false, so no cape is swapped when there is no
        // local player.
        if (!self.equals(Minecraft.getInstance().player)) return;
        if (!CustomCapeFeature.isActive()) return;

        PlayerSkin original = cir.getReturnValue();
        // Only the second slot, the cape, is present. The empty slots keep the original skin's
        // values.
        PlayerSkin.Patch customPatch = new PlayerSkin.Patch(
                Optional.empty(),
                Optional.of(new ClientAsset.ResourceTexture(CustomCapeFeature.textureId())),
                Optional.empty(),
                Optional.empty());
        // with() returns a new skin and leaves the original return value as it was.
        cir.setReturnValue(original.with(customPatch));
    }
}
