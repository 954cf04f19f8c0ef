// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;

import net.minecraft.resources.Identifier;

public class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType entityCutout(Identifier texture) {
        // Only the texture is set here; the game's render type also fixes its shader and other
        // state.
        return RenderType.create("entity_cutout", new RenderSetup(Map.of("Sampler0", texture)));
    }
}
