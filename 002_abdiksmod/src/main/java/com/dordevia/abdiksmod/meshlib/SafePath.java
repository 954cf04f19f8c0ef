/*
 * Resolves a relative name under a folder, normalizes away "." and "..", and throws
 * IllegalStateException unless the result lies strictly inside that folder.
 */
package com.dordevia.abdiksmod.meshlib;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Resolves a path named inside a model file against the model's own folder, refusing any path
 * that would leave it (absolute paths, {@code ..} climbing out).
 */
public final class SafePath {

    private SafePath() {}

    public static Path resolve(Path dir, String relative) {
        Path base = dir.toAbsolutePath().normalize();
        Path resolved;
        try {
            resolved = base.resolve(relative).normalize();
        } catch (InvalidPathException e) {
            throw new IllegalStateException("'" + relative + "' is not a valid file name", e);
        }
        // Both paths are absolute and normalized, so startsWith compares real path elements.
        // equals refuses names such as "." that resolve to the folder itself. Example: "tex/a.png"
        // passes, while "../x" and an absolute path elsewhere fail.
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IllegalStateException("'" + relative + "' points outside the model's folder - refused");
        }
        return resolved;
    }
}
