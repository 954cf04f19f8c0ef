package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.meshlib.SafeImage;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Lets users throw their own PNG capes into a folder.
 *
 * Drop PNG files into:  .minecraft/config/abdiksmod/capes/
 */
public final class UserCapes {
    /** Prefix for user cape names. */
    public static final String PREFIX = "user:";

    // Limits for cape files
    private static final long MAX_FILE_BYTES = 1_048_576L;
    private static final int MAX_WIDTH = 2048;
    private static final int MAX_HEIGHT = 1024;
    private static final int MAX_FILES = 200;

    /**
     * Allows letters, digits, space, underscore, dot and hyphen, 1 to 48 characters. Dots are
     * allowed, so ".." is rejected separately in safeFile.
     */
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9 _.\\-]{1,48}");

    /* name → identifier of the texture we loaded from it */
    private static final Map<String, Identifier> loaded = new HashMap<>();

    private UserCapes() {}

    public static Path folder() {
        return FabricLoader.getInstance().getConfigDir().resolve("abdiksmod").resolve("capes");
    }

    public static void ensureFolder() {
        try {
            Files.createDirectories(folder());
        } catch (IOException | RuntimeException e) {
            System.out.println("[AbdiksMod] Couldn't create the capes folder: " + e);
        }
    }

    /** Capes found in the folder, sorted case-insensitively. */
    public static List<String> list() {
        List<String> names = new ArrayList<>();
        Path dir = folder();
        // A capes folder that is a symbolic link counts as absent, and the list comes back empty.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return names;
        try (Stream<Path> stream = Files.list(dir)) {
            // Scans at most 800 entries (200 * 4), so a folder full of non-PNG files is never
            // walked in full.
            stream.limit(MAX_FILES * 4L).forEach(p -> {
                if (names.size() >= MAX_FILES) return;
                String file = p.getFileName().toString();
                if (!file.toLowerCase(Locale.ROOT).endsWith(".png")) return;
                // Drops the last four characters, ".png" in any case, and keeps the stem's
                // original case as the cape name.
                String name = file.substring(0, file.length() - 4);
                if (safeFile(name) != null) names.add(name);
            });
        } catch (IOException | RuntimeException e) {
            System.out.println("[AbdiksMod] Couldn't read the capes folder: " + e);
        }
        // Sorting happens after the cap, so with more than 200 capes the kept ones are the first
        // found in directory order, not the first alphabetically.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** Resolves name.png inside the capes folder. Rejects traversal and oddities. */
    private static Path safeFile(String name) {
        if (name == null || !SAFE_NAME.matcher(name).matches() || name.contains("..")) return null;
        Path dir = folder().toAbsolutePath().normalize();
        Path file = dir.resolve(name + ".png").normalize();
        // After normalizing, the file must sit directly in the folder and not in a subfolder or
        // outside it.
        if (!dir.equals(file.getParent())) return null;
        try {
            if (Files.isSymbolicLink(file)) return null; // never follow links out of the folder
            BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // Empty files are rejected as well as ones over 1 MiB.
            if (!attrs.isRegularFile() || attrs.size() <= 0 || attrs.size() > MAX_FILE_BYTES) return null;
            return file;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The texture identifier for a saved cape, loading it from disk on
     * first use and caching it after that. Returns null if it's missing
     * or unreadable.
     */
    public static Identifier textureFor(String name) {
        Identifier existing = loaded.get(name);
        // Only successful loads are cached, so a missing or broken cape is checked on disk again
        // on every call.
        if (existing != null) return existing;
        Identifier id = load(name);
        if (id != null) loaded.put(name, id);
        return id;
    }

    /**
     * Releases every cape texture we've loaded and forgets them, so the
     * next time one is needed it gets freshly loaded from disk.
     */
    public static void forget() {
        Minecraft mc = Minecraft.getInstance();
        for (Identifier id : loaded.values()) {
            try { mc.getTextureManager().release(id); }
            catch (RuntimeException ignored) { /* already gone */ }
        }
        loaded.clear();
    }

    private static Identifier load(String name) {
        Path file = safeFile(name);
        if (file == null) {
            System.out.println("[AbdiksMod] Cape '" + name + "' skipped - missing, too big, or not a plain PNG file.");
            return null;
        }
        byte[] bytes;
        try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            // Reads one byte past the limit, so a file that grew after the size check is caught
            // below without reading all of it.
            bytes = in.readNBytes((int) (MAX_FILE_BYTES + 1));
        } catch (IOException | RuntimeException e) {
            System.out.println("[AbdiksMod] Cape '" + name + "' couldn't be read: " + e);
            return null;
        }
        if (bytes.length > MAX_FILE_BYTES) return null;
        // Check the dimensions in the PNG header before decoding.
        int[] size = pngSize(bytes);
        // The width and height are read as signed ints, so header values of 2^31 or more come out
        // negative and fail the < 1 check. Oversized images are rejected here before any pixels
        // are allocated.
        if (size == null || size[0] < 1 || size[1] < 1 || size[0] > MAX_WIDTH || size[1] > MAX_HEIGHT) {
            System.out.println("[AbdiksMod] Cape '" + name + "' skipped - not a PNG, or bigger than 2048x1024.");
            return null;
        }
        NativeImage nativeImage;
        try {
            nativeImage = SafeImage.decode(bytes, MAX_WIDTH, MAX_HEIGHT, "Cape '" + name + "'");
        } catch (RuntimeException e) {
            System.out.println("[AbdiksMod] Cape '" + name + "' couldn't be decoded: " + e.getMessage());
            return null;
        }
        try {
            // The image is closed only when registration throws. On success it stays with the
            // registered texture, which forget() releases.
            Identifier id = Identifier.fromNamespaceAndPath("abdiksmod", "user_capes/" + textureKey(name));
            Minecraft.getInstance().getTextureManager().register(id,
                    new DynamicTexture(() -> "abdiksmod user cape " + name, nativeImage));
            return id;
        } catch (RuntimeException e) {
            nativeImage.close();
            System.out.println("[AbdiksMod] Cape '" + name + "' couldn't be turned into a texture: " + e);
            return null;
        }
    }

    /** Reads width/height straight from the PNG header (bytes 16-23). No image decoder needed. */
    private static int[] pngSize(byte[] b) {
        byte[] sig = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        if (b.length < 24) return null;
        // The first 8 bytes must be the fixed PNG signature.
        for (int i = 0; i < 8; i++) if (b[i] != sig[i]) return null;
        // bytes 12-15 must be the IHDR chunk type
        if (b[12] != 'I' || b[13] != 'H' || b[14] != 'D' || b[15] != 'R') return null;
        // Big-endian 32-bit values. For example, bytes 00 00 08 00 give 2048.
        int w = ((b[16] & 0xFF) << 24) | ((b[17] & 0xFF) << 16) | ((b[18] & 0xFF) << 8) | (b[19] & 0xFF);
        int h = ((b[20] & 0xFF) << 24) | ((b[21] & 0xFF) << 16) | ((b[22] & 0xFF) << 8) | (b[23] & 0xFF);
        return new int[]{w, h};
    }

    /** Turns a cape name into a safe, short identifier path. */
    private static String textureKey(String name) {
        // "My Cape" becomes "my_cape_" followed by the name's hash in hex. The hash keeps "Cape"
        // and "cape" apart even though both clean to "cape". toHexString never adds a minus sign,
        // so a negative hash still gives a valid path.
        String clean = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        return clean + "_" + Integer.toHexString(name.hashCode());
    }
}
