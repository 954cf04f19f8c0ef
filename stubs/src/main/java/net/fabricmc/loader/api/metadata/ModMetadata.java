// Stand-in for Fabric Loader: only what the mod calls, plain bodies.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    Version getVersion();
}
