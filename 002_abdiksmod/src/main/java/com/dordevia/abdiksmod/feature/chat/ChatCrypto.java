/*
 * Turns either a 1:1 key exchange or a shared group passphrase into a 32-byte AES room key, then
 * seals and opens individual messages with it. In a 1:1 room the caller generates a key pair,
 * sends publicKeyToBase64 of its public half, parses the peer's half with publicKeyFromBase64, and
 * passes both to deriveSharedKey. In a group room the caller only calls deriveGroupKey. encrypt
 * and decrypt accept a key of either kind. Every failure surfaces as the checked
 * GeneralSecurityCheckedException, with DecryptionFailedException set apart for messages that do
 * not authenticate.
 */
package com.dordevia.abdiksmod.feature.chat;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * End-to-end crypto for chat rooms, built only on the JDK's own providers.
 *
 * 1:1 rooms: each side makes an ephemeral X25519 key pair, the public halves
 * are swapped over the relay (X.509 encoding, base64), and the X25519 shared
 * secret is run through HKDF-SHA256 into an AES-256 room key.
 *
 * Group rooms: the room key is PBKDF2-HMAC-SHA256 over the passphrase, salted
 * with the group code, so everyone holding the same code and passphrase gets
 * the same key without any handshake.
 *
 * Messages: AES-256-GCM with a fresh random 12-byte IV per message and a
 * 128-bit tag (appended to the ciphertext, as the JDK does).
 */
public final class ChatCrypto {

    private static final String KEY_AGREEMENT_ALGORITHM = "X25519";
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH_BYTES = 12;
    private static final int TAG_LENGTH_BITS = 128;
    /**
     * Used both as the HKDF output length and, times 8, as the PBKDF2 key length in bits (256).
     */
    private static final int KEY_LENGTH_BYTES = 32;

    /** HKDF "info" for 1:1 room keys - binds the derived key to this use. */
    private static final byte[] DM_KEY_INFO = "abdiksmod-chat-dm-key-v1".getBytes(StandardCharsets.UTF_8);
    /** Prefixed to the group code to form the PBKDF2 salt. */
    private static final String GROUP_SALT_PREFIX = "abdiksmod-chat-group-key-v1:";
    /**
     * The count is part of the derivation. Every member must use the same value or they end up
     * with different keys.
     */
    private static final int GROUP_KEY_ITERATIONS = 600_000;

    private static final SecureRandom RANDOM = new SecureRandom();

    private ChatCrypto() {}

    /** A fresh X25519 key pair for one 1:1 room's key exchange. */
    public static KeyPair generateEphemeralKeyPair() {
        try {
            return KeyPairGenerator.getInstance(KEY_AGREEMENT_ALGORITHM).generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // X25519 is part of every Java 11+ runtime.
            throw new IllegalStateException("X25519 is not available in this Java runtime", e);
        }
    }

    /** The public key's X.509 encoding, base64 - the form sent in the key-exchange frame. */
    public static String publicKeyToBase64(PublicKey publicKey) {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    /** Reverses {@link #publicKeyToBase64} for the peer's key. */
    public static PublicKey publicKeyFromBase64(String base64) throws GeneralSecurityCheckedException {
        try {
            byte[] encoded = Base64.getDecoder().decode(base64);
            // Expects exactly the X.509 form that publicKeyToBase64 produces for an X25519 key.
            return KeyFactory.getInstance(KEY_AGREEMENT_ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
        } catch (IllegalArgumentException e) {
            // Base64.Decoder reports malformed input as IllegalArgumentException, not as a
            // GeneralSecurityException.
            throw new GeneralSecurityCheckedException("peer public key is not valid base64", e);
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityCheckedException("peer public key is not a valid X25519 key", e);
        }
    }

    /**
     * X25519 between our private key and the peer's public key, then
     * HKDF-SHA256 (zero salt, {@link #DM_KEY_INFO}) down to an AES-256 key.
     * Both sides arrive at the same key.
     */
    public static SecretKey deriveSharedKey(PrivateKey ownPrivateKey, PublicKey peerPublicKey) throws GeneralSecurityCheckedException {
        byte[] sharedSecret = null;
        try {
            KeyAgreement agreement = KeyAgreement.getInstance(KEY_AGREEMENT_ALGORITHM);
            agreement.init(ownPrivateKey);
            // true marks this as the last phase, which is the only one X25519 has.
            agreement.doPhase(peerPublicKey, true);
            sharedSecret = agreement.generateSecret();
            // The salt is fixed and the same on both sides, so the key depends only on the shared
            // secret and DM_KEY_INFO.
            byte[] keyBytes = hkdfSha256(new byte[32], sharedSecret, DM_KEY_INFO, KEY_LENGTH_BYTES);
            return new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityCheckedException("key exchange failed", e);
        } catch (IllegalStateException e) {
            // The JDK reports a low-order (all-zero result) peer key this way.
            throw new GeneralSecurityCheckedException("key exchange failed: unusable peer key", e);
        } finally {
            // The raw shared secret is zeroed whether derivation succeeds or fails.
            if (sharedSecret != null) Arrays.fill(sharedSecret, (byte) 0);
        }
    }

    /**
     * The group room key: PBKDF2-HMAC-SHA256 over the passphrase, salted with
     * {@link #GROUP_SALT_PREFIX} + the group code. Deterministic - the same
     * code and passphrase always give the same key. Deliberately slow, so call
     * it off the client thread.
     */
    public static SecretKey deriveGroupKey(String passphrase, String groupCode) throws GeneralSecurityCheckedException {
        // Group code "ABC" gives the salt GROUP_SALT_PREFIX + "ABC". Two groups with the same
        // passphrase but different codes therefore get different keys.
        byte[] salt = (GROUP_SALT_PREFIX + groupCode).getBytes(StandardCharsets.UTF_8);
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, GROUP_KEY_ITERATIONS, KEY_LENGTH_BYTES * 8);
        try {
            byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityCheckedException("group key derivation failed", e);
        } finally {
            // Clears the spec's internal copy of the passphrase characters, even when derivation
            // fails.
            spec.clearPassword();
        }
    }

    /** AES-256-GCM with a fresh random 12-byte IV. */
    public static Encrypted encrypt(SecretKey key, byte[] plaintext) throws GeneralSecurityCheckedException {
        byte[] iv = new byte[IV_LENGTH_BYTES];
        // A new IV for every message, because GCM must never reuse an IV under the same key.
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] ciphertext = cipher.doFinal(plaintext);
            // The ciphertext includes the tag. A 5-byte plaintext gives 21 bytes, which is 28
            // base64 characters.
            return new Encrypted(Base64.getEncoder().encodeToString(iv), Base64.getEncoder().encodeToString(ciphertext));
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityCheckedException("encryption failed", e);
        }
    }

    /**
     * Reverses {@link #encrypt}. A message that doesn't authenticate under this
     * key (wrong key, tampered, or a malformed IV) throws
     * {@link DecryptionFailedException}; anything else is a local fault.
     */
    public static byte[] decrypt(SecretKey key, byte[] iv, byte[] ciphertext) throws GeneralSecurityCheckedException {
        // GCM itself would accept other IV lengths. A bad length is rejected here as the sender's
        // fault, not treated as a local error.
        if (iv == null || iv.length != IV_LENGTH_BYTES) {
            throw new DecryptionFailedException("message IV has the wrong length", null);
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            return cipher.doFinal(ciphertext);
        } catch (AEADBadTagException e) {
            // AEADBadTagException is a GeneralSecurityException, so this catch must come before
            // the broader one below.
            throw new DecryptionFailedException("message could not be decrypted with the current room key", e);
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityCheckedException("decryption failed", e);
        }
    }

    /** RFC 5869 HKDF with HMAC-SHA256: extract, then expand to {@code length} bytes. */
    private static byte[] hkdfSha256(byte[] salt, byte[] inputKeyMaterial, byte[] info, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        // Extract step: the pseudorandom key is HMAC of the input key material, keyed by the salt.
        byte[] prk = mac.doFinal(inputKeyMaterial);

        // Expand step: each block is HMAC(PRK, previous block || info || counter), and the first
        // block starts from an empty previous block. For the 32-byte room key the loop runs once:
        // T(1) = HMAC(PRK, info || 0x01), copied whole.
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        byte[] out = new byte[length];
        byte[] block = new byte[0];
        int written = 0;
        for (int counter = 1; written < length; counter++) {
            mac.update(block);
            mac.update(info);
            mac.update((byte) counter);
            // doFinal also resets the Mac but keeps the PRK as its key, so the next iteration
            // starts clean.
            block = mac.doFinal();
            int n = Math.min(block.length, length - written);
            System.arraycopy(block, 0, out, written, n);
            written += n;
        }
        Arrays.fill(prk, (byte) 0);
        return out;
    }

    /** One encrypted message as carried in a {@code msg} frame. */
    public record Encrypted(String ivBase64, String ciphertextBase64) {}

    /** Checked wrapper for crypto failures, so callers must handle them. */
    public static class GeneralSecurityCheckedException extends Exception {
        public GeneralSecurityCheckedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The ciphertext didn't authenticate under the key used - typically a key mismatch. */
    public static final class DecryptionFailedException extends GeneralSecurityCheckedException {
        public DecryptionFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
