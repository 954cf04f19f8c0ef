/*
 * Keeps one AI platform API key per local account and platform, encrypted with AES-256-GCM under a
 * single random key that every account's file shares. Saving and loading both build an account tag
 * from the local UUID and the configured platform, turn it into a per-account file name, and then
 * encrypt or decrypt through the shared key file, which the first save creates. No public method
 * lets an exception out: a failed save or clear does nothing, and a failed load returns null. Both
 * files are written owner read/write only where the file system supports POSIX permissions.
 */
package com.dordevia.abdiksmod.feature.ai;

import com.dordevia.abdiksmod.accessor.LocalIdentity;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumSet;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Stores the user's AI platform key (Gemini or ChatGPT), one per account and platform: AES-GCM
 * encrypted in the config dir, in a file named for the account, with its key in a separate file.
 */
public final class AiSecretStore {

    /**
     * Resolved once when the class loads, so FabricLoader must already be initialised the first
     * time any method here is called.
     */
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    /**
     * One key for every account and platform. If this file is deleted, each existing secrets file
     * stops loading and returns null; the next save writes a new key.
     */
    private static final Path FALLBACK_KEY_FILE = CONFIG_DIR.resolve("abdiksmod_ai.fallbackkey");

    private static final int GCM_TAG_BITS = 128;
    /**
     * loadFromLocalFallback splits stored data at this same length, so changing it makes every
     * existing file unreadable.
     */
    private static final int GCM_IV_BYTES = 12;

    private AiSecretStore() {}

    public static void saveApiKey(String apiKey) {
        try {
            // With no local UUID there is no file to write to, so the key is silently not saved.
            String account = currentAccountKey();
            if (account == null) {
                return;
            }
            // Replaces any earlier file for this account and platform. Each save uses a fresh IV.
            saveToLocalFallback(secretsFileFor(account), apiKey);
        } catch (Exception e) {
            System.out.println("[AbdiksMod] AI key save FAILED: " + e);
            e.printStackTrace();
        }
    }

    /** The saved key for the current account and platform, or null when none is saved. */
    public static synchronized String loadApiKey() {
        try {
            String account = currentAccountKey();
            if (account == null) {
                return null;
            }
            return loadFromLocalFallback(secretsFileFor(account));
        } catch (Exception e) {
            System.out.println("[AbdiksMod] AI key load FAILED: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /** Removes the current account and platform's file (the key file stays). */
    public static void clear() {
        // Only this account's file is removed. The shared key file stays because other accounts'
        // files still need it. Any failure is ignored.
        try {
            String account = currentAccountKey();
            if (account != null) {
                Files.deleteIfExists(secretsFileFor(account));
            }
        } catch (Exception ignored) {
        }
    }

    /** The bare UUID for Gemini (or an unset platform), "uuid:platform" for any other. */
    private static String currentAccountKey() {
        // A null UUID makes every caller skip file access.
        String uuid = LocalIdentity.uuidString();
        if (uuid == null) {
            return null;
        }
        String platform = AbdiksConfig.get().aiPlatform;
        // For UUID U: a platform of "gemini" or null gives "U", and any other platform P gives
        // "U:P".
        return (platform == null || "gemini".equals(platform)) ? uuid : uuid + ":" + platform;
    }

    private static Path secretsFileFor(String account) {
        // The colon is replaced because Windows does not allow ':' in file names. "U:P" becomes
        // abdiksmod_ai_U_P.secrets.
        return CONFIG_DIR.resolve("abdiksmod_ai_" + account.replace(':', '_') + ".secrets");
    }

    private static void saveToLocalFallback(Path file, String secret) throws Exception {
        // The first save for any account creates the shared key file here.
        SecretKey key = loadOrCreateFallbackKey();
        byte[] iv = new byte[GCM_IV_BYTES];
        // A fresh IV on each save: GCM must never reuse an IV with the same key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        // The JDK appends the 16-byte tag to the output, so n plaintext bytes give n+16 bytes.
        byte[] ciphertext = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
        // Stored as base64(iv || ciphertext)
        ByteBuffer buffer = ByteBuffer.allocate(iv.length + ciphertext.length);
        buffer.put(iv);
        buffer.put(ciphertext);
        // A 40-byte key gives 12 + 40 + 16 = 68 bytes, which base64 turns into 92 characters.
        writeOwnerOnly(file, Base64.getEncoder().encode(buffer.array()));
    }

    private static String loadFromLocalFallback(Path file) throws Exception {
        // Both files must exist, so a read never creates a key file it could not decrypt with.
        if (!Files.exists(file) || !Files.exists(FALLBACK_KEY_FILE))
            return null;
        // The key file was checked just above, so this reads it and never creates one.
        SecretKey key = loadOrCreateFallbackKey();
        byte[] raw = Base64.getDecoder().decode(Files.readAllBytes(file));
        // Short or altered data throws; loadApiKey catches it and returns null.
        byte[] iv = new byte[GCM_IV_BYTES];
        // The stored tag stays at the end of this array, where the GCM decrypt expects it.
        byte[] ciphertext = new byte[raw.length - GCM_IV_BYTES];
        System.arraycopy(raw, 0, iv, 0, iv.length);
        System.arraycopy(raw, iv.length, ciphertext, 0, ciphertext.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        // doFinal checks the tag first. A replaced key file or edited data throws
        // AEADBadTagException instead of returning garbage.
        return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }

    private static SecretKey loadOrCreateFallbackKey() throws Exception {
        if (Files.exists(FALLBACK_KEY_FILE)) {
            // The decoded length picks the AES variant. A length other than 16, 24 or 32 bytes
            // fails later in cipher.init, and the public method catches that.
            byte[] keyBytes = Base64.getDecoder().decode(Files.readAllBytes(FALLBACK_KEY_FILE));
            return new SecretKeySpec(keyBytes, "AES");
        }
        byte[] keyBytes = new byte[32]; // AES-256
        new SecureRandom().nextBytes(keyBytes);
        writeOwnerOnly(FALLBACK_KEY_FILE, Base64.getEncoder().encode(keyBytes));
        return new SecretKeySpec(keyBytes, "AES");
    }

    private static void writeOwnerOnly(Path path, byte[] content) throws IOException {
        // Creates the file or truncates an existing one.
        Files.write(path, content);
        try {
            // File systems without POSIX support, such as Windows, throw here. The file then keeps
            // its default permissions.
            Files.setPosixFilePermissions(path,
                    EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException ignored) {
        }
    }
}
