// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;

import net.minecraft.resources.Identifier;

/** Reads resources (assets/&lt;namespace&gt;/&lt;path&gt;) from the loaded packs. */
public interface ResourceManager {
    /** Throws FileNotFoundException when no pack has the resource. */
    BufferedReader openAsReader(Identifier id) throws IOException;
}
