/*
 * Reads a file from a filesystem path only after checking that it is a regular file, not a
 * symbolic link, and within a byte limit. Every failure surfaces as IllegalStateException naming
 * the file. readText calls readBytes, which runs requirePlainFile, opens the file without
 * following links and then caps the read itself.
 */
package com.dordevia.abdiksmod.meshlib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Bounded, symlink-refusing reads for externally-supplied content: oversized files and
 * symlinks/junctions/shortcuts are refused.
 */
public final class SafeFiles {

    /**
     * These are per-kind ceilings that callers pass as maxBytes: 64 MiB for models, 16 MiB for
     * images and 1 MiB for text.
     */
    public static final long MAX_MODEL_BYTES = 64L * 1024 * 1024;

    public static final long MAX_IMAGE_BYTES = 16L * 1024 * 1024;

    public static final long MAX_TEXT_BYTES = 1024L * 1024;

    private SafeFiles() {}

    /**
     * Rejects symlinks/junctions/shortcuts, anything that isn't a regular file and anything over {@code maxBytes}.
     */
    public static void requirePlainFile(Path file, long maxBytes) {
        try {
            // Catching a link here gives it its own message; the NOFOLLOW_LINKS attribute read
            // below would otherwise only report it as not a normal file.
            if (Files.isSymbolicLink(file)) {
                throw new IllegalStateException(
                        "'" + file.getFileName() + "' is a link/shortcut - only real files are loaded");
            }
            BasicFileAttributes attrs =
                    Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!attrs.isRegularFile()) {
                throw new IllegalStateException("'" + file.getFileName() + "' is not a normal file");
            }
            if (attrs.size() > maxBytes) {
                // Sizes are shown by integer division, so a 64.5 MiB file against the 64 MiB limit
                // is reported as 64 MB with a limit of 64 MB.
                throw new IllegalStateException("'" + file.getFileName() + "' is too big ("
                        + (attrs.size() / 1024 / 1024) + " MB, the limit is "
                        + (maxBytes / 1024 / 1024) + " MB)");
            }
        } catch (IOException e) {
            throw new IllegalStateException("'" + file.getFileName() + "' couldn't be read", e);
        }
    }

    /** Reads a plain, size-bounded file in full. */
    public static byte[] readBytes(Path file, long maxBytes) {
        requirePlainFile(file, maxBytes);
        try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            // The size pre-check doesn't stop a file growing mid-read; cap explicitly too.
            byte[] bytes = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, maxBytes + 1));
            // The read asks for up to maxBytes + 1 bytes, so getting that many proves the file is
            // over the limit. The Integer.MAX_VALUE - 8 bound keeps the count a usable array
            // length.
            if (bytes.length > maxBytes) {
                throw new IllegalStateException(
                        "'" + file.getFileName() + "' grew past the size limit while being read");
            }
            return bytes;
        } catch (IOException e) {
            throw new IllegalStateException("'" + file.getFileName() + "' couldn't be read", e);
        }
    }

    /** Reads a plain, size-bounded UTF-8 text file. */
    public static String readText(Path file, long maxBytes) {
        return new String(readBytes(file, maxBytes), StandardCharsets.UTF_8);
    }
}
