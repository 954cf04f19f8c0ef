// Stand-in for Fabric Loader: only what the mod calls, plain bodies.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();

    /** Where the mod's files are read from: a directory, or the root of the mod's jar. */
    List<Path> getRootPaths();

    ModOrigin getOrigin();
}
