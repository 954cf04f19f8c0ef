// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;

public class RenderSetup {
    private final Map<String, Object> textures;

    RenderSetup(Map<String, Object> textures) {
        this.textures = textures;
    }
}
