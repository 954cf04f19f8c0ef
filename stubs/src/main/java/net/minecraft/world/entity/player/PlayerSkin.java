// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.world.entity.player;

import java.util.Optional;

import net.minecraft.core.ClientAsset;

/** Body, cape and elytra textures of a player; null where none. */
public record PlayerSkin(ClientAsset.ResourceTexture body, ClientAsset.ResourceTexture cape,
                         ClientAsset.ResourceTexture elytra) {

    /** A copy with every present slot of the patch replacing this skin's value. */
    public PlayerSkin with(Patch patch) {
        // The patch's model is dropped because this skin has no model field; Minecraft applies it.
        return new PlayerSkin(patch.body().orElse(body), patch.cape().orElse(cape), patch.elytra().orElse(elytra));
    }

    /** Empty slots keep the original; the model slot is kept as given. */
    public record Patch(Optional<ClientAsset.ResourceTexture> body, Optional<ClientAsset.ResourceTexture> cape,
                        Optional<ClientAsset.ResourceTexture> elytra, Optional<?> model) {
    }
}
