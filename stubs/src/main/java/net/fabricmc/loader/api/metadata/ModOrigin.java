// Stand-in for Fabric Loader: only what the mod calls, plain bodies.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    Kind getKind();

    /** The jar file or directory the mod was loaded from (kind PATH only). */
    List<Path> getPaths();

    enum Kind {
        PATH, UNKNOWN
    }
}
