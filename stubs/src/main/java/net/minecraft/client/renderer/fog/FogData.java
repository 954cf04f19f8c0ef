// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

public class FogData {
    public final Vector4f color = new Vector4f();
}
