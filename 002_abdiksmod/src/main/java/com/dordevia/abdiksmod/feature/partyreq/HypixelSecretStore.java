/*
 * Stores, loads and deletes one Hypixel API key per Minecraft account, keyed by the local player's
 * UUID. It prefers the OS credential store: macOS `security`, Linux `secret-tool`, or on Windows a
 * per-account file written by PowerShell's ConvertFrom-SecureString, which uses Windows data
 * protection for the current user. When the OS store fails, it falls back to an AES-GCM encrypted
 * file whose 256-bit key lives in a second file. loadApiKey tries the OS store first, then the
 * fallback file, and caches the result per account; saveApiKey and clear drop that cache before
 * touching storage. Every external command is waited on for at most ten seconds.
 */
package com.dordevia.abdiksmod.feature.partyreq;

import com.dordevia.abdiksmod.accessor.LocalIdentity;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.loader.api.FabricLoader;

public final class HypixelSecretStore {

    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path SECRETS_FILE = CONFIG_DIR.resolve("abdiksmod_hypixel.secrets");
    /**
     * Holds the base64 AES key for the fallback file; it is created on the first fallback save and
     * is never deleted by clear.
     */
    private static final Path FALLBACK_KEY_FILE = CONFIG_DIR.resolve("abdiksmod_hypixel.fallbackkey");

    /**
     * The 12-byte IV is written in front of the ciphertext, so loading splits off exactly this
     * many leading bytes; the 128-bit tag is appended to the ciphertext by GCM itself.
     */
    private static final int GCM_TAG_BITS = 128;
    private static final int GCM_IV_BYTES = 12;
    /**
     * Used as the service attribute for both the macOS and the Linux keychain entries, so store,
     * lookup and delete must all pass the same value.
     */
    private static final String SERVICE_NAME = "abdiksmod-hypixel";
    /**
     * A command still running after this long counts as failed: runProcess and runPowerShell
     * return -1, and linuxStore returns false.
     */
    private static final int PROCESS_TIMEOUT_SECONDS = 10;

    private HypixelSecretStore() {}

    /**
     * Does nothing when no local UUID is available, and only logs exceptions, so a failed save
     * leaves whatever was stored before.
     */
    public static void saveApiKey(String apiKey) {
        // Drop the cached key first so the next loadApiKey() re-reads from disk/OS store
        invalidateCache();
        try {
            String account = currentAccountKey();
            if (account == null) {
                return;
            }

            // After the OS store accepts the key, the fallback file is removed so an older
            // encrypted copy cannot be read later when an OS lookup returns nothing.
            if (tryOsKeychainStore(account, apiKey)) {
                Files.deleteIfExists(SECRETS_FILE);
                return;
            }
            // Reached only when the OS store reports failure or throws; tryOsKeychainStore turns
            // both into false.
            saveToLocalFallback(apiKey);
        } catch (Exception e) {
            System.out.println("[AbdiksMod] Hypixel key save FAILED: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Cache of the last key loaded, guarded by the class lock through the synchronized
     * invalidateCache and loadApiKey; the account is kept so that a switch of Minecraft account
     * forces a re-read.
     */
    private static String cachedAccount = null;
    private static String cachedKey = null;

    public static synchronized void invalidateCache() {
        cachedAccount = null;
        cachedKey = null;
    }

    /**
     * Returns null when there is no local UUID, when neither store has a key, or on any exception.
     * A null result is not cached, so every call retries both stores until a key is found.
     */
    public static synchronized String loadApiKey() {
        try {
            String account = currentAccountKey();
            if (account == null) {
                return null;
            }
            // Return cached value if it's for the same account
            if (account.equals(cachedAccount) && cachedKey != null) {
                return cachedKey;
            }
            String fromOs = tryOsKeychainLoad(account);
            if (fromOs != null) {
                cachedAccount = account;
                cachedKey = fromOs;
                return fromOs;
            }
            // The fallback file is consulted only when the OS lookup yields null, which includes a
            // lookup that threw.
            String fallback = loadFromLocalFallback();
            if (fallback != null) {
                cachedAccount = account;
                cachedKey = fallback;
            }
            return fallback;
        } catch (Exception e) {
            System.out.println("[AbdiksMod] AI key load FAILED: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes the OS entry and the fallback secrets file in two separately guarded steps, so the
     * file is deleted even if the keychain deletion throws; the fallback key file stays.
     */
    public static void clear() {
        invalidateCache();
        try {
            String account = currentAccountKey();
            if (account != null) {
                tryOsKeychainDelete(account);
            }
        } catch (Exception ignored) {
        }
        try {
            Files.deleteIfExists(SECRETS_FILE);
        } catch (Exception ignored) {
        }
    }

    private static String currentAccountKey() {
        String uuid = LocalIdentity.uuidString();
        if (uuid == null) {
            return null;
        }

        // The bare UUID, whatever the AI platform: the Hypixel key is one per Minecraft account.
        return uuid;
    }

    /**
     * The OS is chosen by substrings of os.name: "win" is tested first, then "mac" or "darwin",
     * and any other name goes to secret-tool.
     */
    private static boolean tryOsKeychainStore(String account, String secret) {
        try {
            String os = System.getProperty("os.name", "").toLowerCase();
            boolean result = os.contains("win") ? windowsStore(account, secret)
                    : (os.contains("mac") || os.contains("darwin")) ? macStore(account, secret) : linuxStore(account, secret);
            if (!result) {
                System.out.println("[AbdiksMod] AI key: OS keychain store command ran but reported failure (non-zero exit)");
            }
            return result;
        } catch (Exception storeEx) {
            System.out.println("[AbdiksMod] AI key: OS keychain store threw " + storeEx);
            return false;
        }
    }

    private static String tryOsKeychainLoad(String account) {
        try {
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("win")) {
                return windowsLoad(account);
            } else if (os.contains("mac") || os.contains("darwin")) {
                return macLoad(account);
            } else {
                return linuxLoad(account);
            }
        } catch (Exception e) {
            System.out.println("[AbdiksMod] AI key: OS keychain load threw " + e);
            return null;
        }
    }

    private static void tryOsKeychainDelete(String account) {
        try {
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("win")) {
                windowsDelete(account);
            } else if (os.contains("mac") || os.contains("darwin")) {
                macDelete(account);
            } else {
                linuxDelete(account);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * -U updates an existing item for the same account and service instead of failing; the secret
     * is passed as the -w argument.
     */
    private static boolean macStore(String account, String secret) throws Exception {
        return runProcess(new String[] { "security", "add-generic-password", "-a", account, "-s", SERVICE_NAME, "-w",
                secret, "-U" }, null) == 0;
    }

    /**
     * With -w, security prints only the password; a non-zero exit, such as when the item is
     * missing, or empty output gives null.
     */
    private static String macLoad(String account) throws Exception {
        StringBuilder out = new StringBuilder();
        int code = runProcess(new String[] { "security", "find-generic-password", "-a", account, "-s", SERVICE_NAME,
                "-w" }, out);
        if (code != 0)
            return null;
        String result = out.toString().trim();
        return result.isEmpty() ? null : result;
    }

    private static void macDelete(String account) throws Exception {
        runProcess(new String[] { "security", "delete-generic-password", "-a", account, "-s", SERVICE_NAME }, null);
    }

    /**
     * Runs secret-tool directly rather than through runProcess, because the secret must be written
     * to the process's stdin; closing the stream ends that input.
     */
    private static boolean linuxStore(String account, String secret) throws Exception {
        Process p = new ProcessBuilder("secret-tool", "store", "--label=AbdiksMod Hypixel API key", "service",
                SERVICE_NAME, "account", account)
                .redirectErrorStream(true)
                .start();
        try (OutputStream stdin = p.getOutputStream()) {
            stdin.write(secret.getBytes(StandardCharsets.UTF_8));
        }
        // exitValue is evaluated only when waitFor returned true, because calling it on a process
        // that is still running throws.
        return p.waitFor(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS) && p.exitValue() == 0;
    }

    private static String linuxLoad(String account) throws Exception {
        StringBuilder out = new StringBuilder();
        int code = runProcess(new String[] { "secret-tool", "lookup", "service", SERVICE_NAME, "account", account },
                out);
        if (code != 0)
            return null;
        String result = out.toString().trim();
        return result.isEmpty() ? null : result;
    }

    private static void linuxDelete(String account) throws Exception {
        runProcess(new String[] { "secret-tool", "clear", "service", SERVICE_NAME, "account", account }, null);
    }

    private static boolean windowsStore(String account, String secret) throws Exception {

        String targetFile = windowsFileFor(account).toString().replace("\\", "\\\\");
        // The secret reaches PowerShell through the ABDIKSMOD_SECRET environment variable, not the
        // script text. The DPAPI-encrypted string is written as ASCII with no trailing newline to
        // the account's file.
        String script = "$s = ConvertTo-SecureString -String $env:ABDIKSMOD_SECRET -AsPlainText -Force; " +
                "ConvertFrom-SecureString $s | Out-File -Encoding ascii -NoNewline -FilePath \"" + targetFile + "\"";
        return runPowerShell(script, secret, null) == 0;
    }

    /**
     * Returns null if the account's file is missing, the decrypting script exits non-zero, or it
     * prints nothing; the encrypted text is passed in through the same environment variable.
     */
    private static String windowsLoad(String account) throws Exception {
        Path file = windowsFileFor(account);
        if (!Files.exists(file))
            return null;
        String encrypted = new String(Files.readAllBytes(file), StandardCharsets.US_ASCII).trim();
        String script = "$s = ConvertTo-SecureString -String $env:ABDIKSMOD_SECRET; "
                + "[Runtime.InteropServices.Marshal]::PtrToStringAuto("
                + "[Runtime.InteropServices.Marshal]::SecureStringToBSTR($s))";
        StringBuilder out = new StringBuilder();
        int code = runPowerShell(script, encrypted, out);
        if (code != 0)
            return null;
        String result = out.toString().trim();
        return result.isEmpty() ? null : result;
    }

    private static void windowsDelete(String account) {
        try {
            Files.deleteIfExists(windowsFileFor(account));
        } catch (Exception ignored) {
        }
    }

    /**
     * One file per account UUID in the config directory; windowsStore, windowsLoad and
     * windowsDelete all locate it through this method.
     */
    private static Path windowsFileFor(String account) {
        return CONFIG_DIR.resolve("abdiksmod_ai_" + account + ".dpapi");
    }

    /**
     * Stderr is merged into stdout only when nothing is captured, so captured output holds just
     * the decrypted value. readAllBytes blocks until the process closes stdout, so the timeout
     * covers only the time after output ends.
     */
    private static int runPowerShell(String script, String secretEnv, StringBuilder captureStdout) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", script);
        pb.environment().put("ABDIKSMOD_SECRET", secretEnv);
        pb.redirectErrorStream(captureStdout == null);
        Process p = pb.start();
        if (captureStdout != null) {
            captureStdout.append(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        boolean finished = p.waitFor(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return finished ? p.exitValue() : -1;
    }

    /**
     * Same contract as runPowerShell for a plain command: returns the exit code, or -1 if the
     * command has not finished within the timeout.
     */
    private static int runProcess(String[] command, StringBuilder captureStdout) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(captureStdout == null);
        Process p = pb.start();
        if (captureStdout != null) {
            captureStdout.append(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        boolean finished = p.waitFor(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return finished ? p.exitValue() : -1;
    }

    /**
     * A fresh random IV is drawn on every save, because GCM must never reuse an IV under the same
     * key.
     */
    private static void saveToLocalFallback(String secret) throws Exception {
        SecretKey key = loadOrCreateFallbackKey();
        byte[] iv = new byte[GCM_IV_BYTES];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] ciphertext = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));

        // Stored as base64(iv || ciphertext)
        ByteBuffer buffer = ByteBuffer.allocate(iv.length + ciphertext.length);
        buffer.put(iv);
        buffer.put(ciphertext);
        // The file holds base64(iv || ciphertext+tag). For example, a 32-byte key gives 12 + 32 +
        // 16 = 60 bytes, which is 80 base64 characters.
        writeOwnerOnly(SECRETS_FILE, Base64.getEncoder().encode(buffer.array()));
    }

    /**
     * Both files must exist, so a load never creates a new key. A wrong key or an altered file
     * makes doFinal throw, and loadApiKey turns that into null.
     */
    private static String loadFromLocalFallback() throws Exception {
        if (!Files.exists(SECRETS_FILE) || !Files.exists(FALLBACK_KEY_FILE))
            return null;

        SecretKey key = loadOrCreateFallbackKey();
        byte[] raw = Base64.getDecoder().decode(Files.readAllBytes(SECRETS_FILE));

        byte[] iv = new byte[GCM_IV_BYTES];
        // Data shorter than 12 bytes gives a negative array size, which throws and likewise ends
        // as null in loadApiKey.
        byte[] ciphertext = new byte[raw.length - GCM_IV_BYTES];
        System.arraycopy(raw, 0, iv, 0, iv.length);
        System.arraycopy(raw, iv.length, ciphertext, 0, ciphertext.length);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] plaintext = cipher.doFinal(ciphertext);
        return new String(plaintext, StandardCharsets.UTF_8);
    }

    /**
     * Reuses the stored key when its file exists. Otherwise it draws 32 random bytes, an AES-256
     * key, and writes them before use so that later loads can decrypt.
     */
    private static SecretKey loadOrCreateFallbackKey() throws Exception {
        if (Files.exists(FALLBACK_KEY_FILE)) {
            byte[] keyBytes = Base64.getDecoder().decode(Files.readAllBytes(FALLBACK_KEY_FILE));
            return new SecretKeySpec(keyBytes, "AES");
        }
        byte[] keyBytes = new byte[32];
        new SecureRandom().nextBytes(keyBytes);
        writeOwnerOnly(FALLBACK_KEY_FILE, Base64.getEncoder().encode(keyBytes));
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Writes the file, creating or truncating it, then limits it to owner read and write where
     * POSIX permissions are supported. On file systems without them, such as on Windows, the
     * exception is ignored and default permissions stay.
     */
    private static void writeOwnerOnly(Path path, byte[] content) throws IOException {
        Files.write(path, content);
        try {
            Files.setPosixFilePermissions(path,
                    EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException ignored) {
        }
    }
}
