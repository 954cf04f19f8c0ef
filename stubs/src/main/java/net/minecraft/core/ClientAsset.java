// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    record ResourceTexture(Identifier id) implements ClientAsset {
    }
}
