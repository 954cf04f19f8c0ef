package com.dordevia.abdiksmod.feature.ai;

import com.dordevia.abdiksmod.accessor.LocalIdentity;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.io.File;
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

/**
 * Stores the user's AI platform key (Gemini or ChatGPT), one per account and platform. The OS
 * keychain is used when its command-line tool succeeds (on Linux only when secret-tool is
 * installed). Otherwise the key is AES-GCM encrypted in the config dir, with its key in a
 * separate file.
 */
public final class AiSecretStore {

    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path SECRETS_FILE = CONFIG_DIR.resolve("abdiksmod_ai.secrets");
    private static final Path FALLBACK_KEY_FILE = CONFIG_DIR.resolve("abdiksmod_ai.fallbackkey");

    private static final int GCM_TAG_BITS = 128;
    private static final int GCM_IV_BYTES = 12;
    private static final String SERVICE_NAME = "abdiksmod-ai";
    private static final int PROCESS_TIMEOUT_SECONDS = 10;

    private AiSecretStore() {}

    public static void saveApiKey(String apiKey) {
        invalidateCache();
        try {
            String account = currentAccountKey();
            if (account == null) {
                return;
            }
            // After a keychain save the fallback file is deleted, so the two never disagree.
            if (tryOsKeychainStore(account, apiKey)) {
                Files.deleteIfExists(SECRETS_FILE);
                return;
            }
            saveToLocalFallback(apiKey);
        } catch (Exception e) {
            System.out.println("[AbdiksMod] AI key save FAILED: " + e);
            e.printStackTrace();
        }
    }

    /** Guarded by the class lock. Only a non-null key is cached. */
    private static String cachedAccount = null;
    private static String cachedKey = null;

    public static synchronized void invalidateCache() {
        cachedAccount = null;
        cachedKey = null;
    }

    /** The saved key for the current account and platform, or null when none is saved. */
    public static synchronized String loadApiKey() {
        try {
            String account = currentAccountKey();
            if (account == null) {
                return null;
            }
            if (account.equals(cachedAccount) && cachedKey != null) {
                return cachedKey;
            }
            // The keychain wins over the fallback file.
            String key = tryOsKeychainLoad(account);
            if (key == null) {
                key = loadFromLocalFallback();
            }
            if (key != null) {
                cachedAccount = account;
                cachedKey = key;
            }
            return key;
        } catch (Exception e) {
            System.out.println("[AbdiksMod] AI key load FAILED: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /** Removes the current account's keychain entry and the fallback file (its key file stays). */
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

    /** The bare UUID for Gemini (or an unset platform), "uuid:platform" for any other. */
    private static String currentAccountKey() {
        String uuid = LocalIdentity.uuidString();
        if (uuid == null) {
            return null;
        }
        String platform = AbdiksConfig.get().aiPlatform;
        return (platform == null || "gemini".equals(platform)) ? uuid : uuid + ":" + platform;
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase();
    }

    private static boolean isMac(String os) {
        return os.contains("mac") || os.contains("darwin");
    }

    private static boolean tryOsKeychainStore(String account, String secret) {
        try {
            String os = osName();
            boolean result = os.contains("win") ? windowsStore(account, secret)
                    : isMac(os) ? macStore(account, secret) : linuxStore(account, secret);
            if (!result) {
                System.out.println("[AbdiksMod] AI key: OS keychain not used - falling back to the encrypted file");
            }
            return result;
        } catch (Exception storeEx) {
            System.out.println("[AbdiksMod] AI key: OS keychain store threw " + storeEx);
            return false;
        }
    }

    private static String tryOsKeychainLoad(String account) {
        try {
            String os = osName();
            return os.contains("win") ? windowsLoad(account) : isMac(os) ? macLoad(account) : linuxLoad(account);
        } catch (Exception e) {
            System.out.println("[AbdiksMod] AI key: OS keychain load threw " + e);
            return null;
        }
    }

    private static void tryOsKeychainDelete(String account) {
        try {
            String os = osName();
            if (os.contains("win")) {
                Files.deleteIfExists(windowsFileFor(account));
            } else if (isMac(os)) {
                runProcess(new String[] { "security", "delete-generic-password", "-a", account, "-s", SERVICE_NAME }, null);
            } else if (hasSecretTool()) {
                runProcess(new String[] { "secret-tool", "clear", "service", SERVICE_NAME, "account", account }, null);
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean macStore(String account, String secret) throws Exception {
        return runProcess(new String[] { "security", "add-generic-password", "-a", account, "-s", SERVICE_NAME, "-w",
                secret, "-U" }, null) == 0;
    }

    private static String macLoad(String account) throws Exception {
        return output(new String[] { "security", "find-generic-password", "-a", account, "-s", SERVICE_NAME, "-w" });
    }

    /** Whether secret-tool is installed (an executable on PATH). */
    private static boolean hasSecretTool() {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (!dir.isEmpty() && Files.isExecutable(Path.of(dir, "secret-tool"))) return true;
        }
        return false;
    }

    private static boolean linuxStore(String account, String secret) throws Exception {
        if (!hasSecretTool()) return false;
        Process p = new ProcessBuilder("secret-tool", "store", "--label=AbdiksMod AI API key", "service",
                SERVICE_NAME, "account", account)
                .redirectErrorStream(true)
                .start();
        // The secret goes in on stdin; closing it ends secret-tool's input.
        try (OutputStream stdin = p.getOutputStream()) {
            stdin.write(secret.getBytes(StandardCharsets.UTF_8));
        }
        return p.waitFor(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS) && p.exitValue() == 0;
    }

    private static String linuxLoad(String account) throws Exception {
        if (!hasSecretTool()) return null;
        return output(new String[] { "secret-tool", "lookup", "service", SERVICE_NAME, "account", account });
    }

    private static boolean windowsStore(String account, String secret) throws Exception {
        String targetFile = windowsFileFor(account).toString().replace("\\", "\\\\");
        // The secret reaches PowerShell through an environment variable, not the script text.
        String script = "$s = ConvertTo-SecureString -String $env:ABDIKSMOD_SECRET -AsPlainText -Force; " +
                "ConvertFrom-SecureString $s | Out-File -Encoding ascii -NoNewline -FilePath \"" + targetFile + "\"";
        return runPowerShell(script, secret, null) == 0;
    }

    private static String windowsLoad(String account) throws Exception {
        Path file = windowsFileFor(account);
        if (!Files.exists(file))
            return null;
        String encrypted = new String(Files.readAllBytes(file), StandardCharsets.US_ASCII).trim();
        String script = "$s = ConvertTo-SecureString -String $env:ABDIKSMOD_SECRET; "
                + "[Runtime.InteropServices.Marshal]::PtrToStringAuto("
                + "[Runtime.InteropServices.Marshal]::SecureStringToBSTR($s))";
        StringBuilder out = new StringBuilder();
        if (runPowerShell(script, encrypted, out) != 0)
            return null;
        String result = out.toString().trim();
        return result.isEmpty() ? null : result;
    }

    private static Path windowsFileFor(String account) {
        return CONFIG_DIR.resolve("abdiksmod_ai_" + account.replace(':', '_') + ".dpapi");
    }

    private static int runPowerShell(String script, String secretEnv, StringBuilder captureStdout) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", script);
        pb.environment().put("ABDIKSMOD_SECRET", secretEnv);
        return waitFor(pb, captureStdout);
    }

    /** Trimmed stdout of a successful run, or null on failure or empty output. */
    private static String output(String[] command) throws Exception {
        StringBuilder out = new StringBuilder();
        if (runProcess(command, out) != 0)
            return null;
        String result = out.toString().trim();
        return result.isEmpty() ? null : result;
    }

    private static int runProcess(String[] command, StringBuilder captureStdout) throws Exception {
        return waitFor(new ProcessBuilder(command), captureStdout);
    }

    /** Exit code, or -1 on timeout. stdout is read before waiting so the child can't block. */
    private static int waitFor(ProcessBuilder pb, StringBuilder captureStdout) throws Exception {
        pb.redirectErrorStream(captureStdout == null);
        Process p = pb.start();
        if (captureStdout != null) {
            captureStdout.append(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        return p.waitFor(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS) ? p.exitValue() : -1;
    }

    private static void saveToLocalFallback(String secret) throws Exception {
        SecretKey key = loadOrCreateFallbackKey();
        byte[] iv = new byte[GCM_IV_BYTES];
        // A fresh IV on each save: GCM must never reuse an IV with the same key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] ciphertext = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
        // Stored as base64(iv || ciphertext)
        ByteBuffer buffer = ByteBuffer.allocate(iv.length + ciphertext.length);
        buffer.put(iv);
        buffer.put(ciphertext);
        writeOwnerOnly(SECRETS_FILE, Base64.getEncoder().encode(buffer.array()));
    }

    private static String loadFromLocalFallback() throws Exception {
        // Both files must exist, so a read never creates a key file it could not decrypt with.
        if (!Files.exists(SECRETS_FILE) || !Files.exists(FALLBACK_KEY_FILE))
            return null;
        SecretKey key = loadOrCreateFallbackKey();
        byte[] raw = Base64.getDecoder().decode(Files.readAllBytes(SECRETS_FILE));
        // Short or altered data throws; loadApiKey catches it and returns null.
        byte[] iv = new byte[GCM_IV_BYTES];
        byte[] ciphertext = new byte[raw.length - GCM_IV_BYTES];
        System.arraycopy(raw, 0, iv, 0, iv.length);
        System.arraycopy(raw, iv.length, ciphertext, 0, ciphertext.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }

    private static SecretKey loadOrCreateFallbackKey() throws Exception {
        if (Files.exists(FALLBACK_KEY_FILE)) {
            byte[] keyBytes = Base64.getDecoder().decode(Files.readAllBytes(FALLBACK_KEY_FILE));
            return new SecretKeySpec(keyBytes, "AES");
        }
        byte[] keyBytes = new byte[32]; // AES-256
        new SecureRandom().nextBytes(keyBytes);
        writeOwnerOnly(FALLBACK_KEY_FILE, Base64.getEncoder().encode(keyBytes));
        return new SecretKeySpec(keyBytes, "AES");
    }

    private static void writeOwnerOnly(Path path, byte[] content) throws IOException {
        Files.write(path, content);
        try {
            Files.setPosixFilePermissions(path,
                    EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException ignored) {
        }
    }
}
