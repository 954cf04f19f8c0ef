/*
 * Obtains the session's player certificate from Minecraft Services and lets the caller prove to
 * relays that it holds the certificate's private key. getOrFetch reads the access token from the
 * running client. It reuses the cached Held while the token matches, the refresh time has not
 * passed, and expiry is more than a minute away; otherwise it calls fetch. fetch parses the JSON
 * reply, decodes both PEM keys, and replaces all three cache fields together. signChallenge does
 * not touch the cache; callers pass it the Held's private key. The cache is static and shared by
 * every caller in the process.
 */
package com.dordevia.abdiksmod.feature.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/**
 * The account's Mojang "player certificate": an RSA key pair issued by
 * Minecraft Services for the logged-in session, with Mojang's v2 signature
 * vouching that the public key belongs to this account until its expiry.
 *
 * Relays check Mojang's signature (the key is this account's) and then a
 * challenge signed with the private key via {@link #signChallenge} (the
 * caller holds the key right now). The certificate is fetched once and
 * cached until Mojang's suggested refresh time.
 */
public final class MojangCertificate {

    /** Minecraft Services base address; the system property only exists for pointing at a test server. */
    private static final String SERVICES_BASE_URL =
            System.getProperty("abdiksmod.minecraftservices.url", "https://api.minecraftservices.com");

    /**
     * Used as both the connect timeout and the timeout for the whole request.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    /** A certificate this close to expiry is no longer handed out - a relay would reject it mid-connect. */
    private static final Duration EXPIRY_MARGIN = Duration.ofMinutes(1);

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(REQUEST_TIMEOUT)
            .build();

    /** Guarded by the class lock (getOrFetch is synchronized). */
    private static Held cached;
    /**
     * The reply's refreshedAfter, or the expiry when the reply has none.
     */
    private static Instant cachedRefreshAfter;
    /**
     * Ties the cache to one access token. Switching accounts or getting a new token forces a fresh
     * fetch.
     */
    private static String cachedForToken;

    private MojangCertificate() {}

    /**
     * The current certificate, fetched from Minecraft Services when there is
     * none yet, it was issued for another session, or its refresh time has
     * passed. If a refresh fails while the cached one hasn't expired, the
     * cached one is still returned. Blocking - call it off the client thread.
     */
    public static synchronized Held getOrFetch() throws IdentityException {
        User user = Minecraft.getInstance().getUser();
        // A client with no user is treated the same as one with a blank token.
        String token = user != null ? user.getAccessToken() : null;
        if (token == null || token.isBlank()) {
            throw new IdentityException("No active Minecraft session (not logged in?)");
        }

        Instant now = Instant.now();
        // Example with expiry at T and refresh at T−60 min. Before T−60 min the cache is returned
        // with no request. From then until T−1 min a fetch is tried, but if it fails the cache is
        // still returned. From T−1 min on, a failed fetch throws.
        boolean cacheUsable = cached != null
                && token.equals(cachedForToken)
                && now.isBefore(cached.expiresAt().minus(EXPIRY_MARGIN));
        if (cacheUsable && now.isBefore(cachedRefreshAfter)) {
            return cached;
        }

        try {
            // On success fetch has replaced all the cache fields. On failure it has left them
            // unchanged.
            fetch(token);
        } catch (IdentityException e) {
            if (cacheUsable) return cached;
            throw e;
        }
        return cached;
    }

    /**
     * Signs a relay challenge with SHA256withRSA using the certificate's
     * private key.
     */
    public static byte[] signChallenge(PrivateKey privateKey, String purpose, long timestampMillis) throws IdentityException {
        if (privateKey == null) {
            throw new IdentityException("No certificate private key to sign with");
        }
        // Signed bytes (the relay rebuilds them identically to verify):
        // UTF-8 bytes of purpose, immediately followed by timestampMillis as an 8-byte big-endian long.
        byte[] purposeBytes = purpose.getBytes(StandardCharsets.UTF_8);
        // Purpose "join" plus the timestamp gives 4 + 8 = 12 bytes.
        byte[] message = ByteBuffer.allocate(purposeBytes.length + Long.BYTES)
                .put(purposeBytes)
                .putLong(timestampMillis)
                .array();
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(message);
            // The result is the raw signature, as long as the RSA modulus in bytes.
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IdentityException("Couldn't sign the identity challenge: " + e.getMessage(), e);
        }
    }

    /** POST {base}/player/certificates with the session's bearer token; stores the result in the cache. */
    private static void fetch(String accessToken) throws IdentityException {
        // The certificate is requested with an empty-body POST, authorised only by the bearer
        // token.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(SERVICES_BASE_URL + "/player/certificates"))
                .timeout(REQUEST_TIMEOUT)
                .header("Authorization", "Bearer " + accessToken)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();

        HttpResponse<String> response;
        try {
            response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new IdentityException("Couldn't reach Minecraft Services for the player certificate: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // calling thread can still see it.
            Thread.currentThread().interrupt();
            throw new IdentityException("Interrupted while fetching the player certificate", e);
        }

        int status = response.statusCode();
        if (status == 401) {
            throw new IdentityException("Minecraft Services rejected this session (HTTP 401) - a real (non-cracked) Microsoft account is needed");
        }
        if (status != 200) {
            throw new IdentityException("Minecraft Services returned HTTP " + status + " for the player certificate");
        }

        try {
            // Gson errors, a bad base64 value, an unparsable time, and a missing member all throw
            // RuntimeExceptions. The catch below turns each of them into an IdentityException.
            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            JsonObject keyPair = root.getAsJsonObject("keyPair");
            String privatePem = requireString(keyPair, "privateKey");
            String publicPem = requireString(keyPair, "publicKey");
            byte[] keySignatureV2 = Base64.getDecoder().decode(requireString(root, "publicKeySignatureV2"));
            Instant expiresAt = parseInstant(requireString(root, "expiresAt"));
            JsonElement refreshedAfterElement = root.get("refreshedAfter");
            // With no refreshedAfter, the cache is used until the expiry margin, with no earlier
            // refresh.
            Instant refreshAfter = refreshedAfterElement != null && !refreshedAfterElement.isJsonNull()
                    ? parseInstant(refreshedAfterElement.getAsString())
                    : expiresAt;

            KeyFactory rsa = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(decodePem(privatePem)));
            PublicKey publicKey = rsa.generatePublic(new X509EncodedKeySpec(decodePem(publicPem)));

            // All three fields are assigned only after everything above has parsed, so a failed
            // fetch never leaves a half-updated cache. The public key is stored as the re-encoded
            // X.509 DER of the parsed key.
            cached = new Held(privateKey, publicKey.getEncoded(), keySignatureV2, expiresAt);
            cachedRefreshAfter = refreshAfter;
            cachedForToken = accessToken;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IdentityException("Couldn't read the player certificate from Minecraft Services: " + e, e);
        }
    }

    private static String requireString(JsonObject object, String member) {
        // getAsJsonObject returns null when keyPair is missing, and that null is caught here.
        if (object == null) throw new IllegalStateException("missing object holding '" + member + "'");
        JsonElement element = object.get(member);
        if (element == null || element.isJsonNull()) throw new IllegalStateException("missing '" + member + "'");
        // A non-primitive value, such as an object or array, throws here.
        return element.getAsString();
    }

    /** ISO-8601 with a zone offset, e.g. {@code 2024-01-01T12:00:00.123456Z}. */
    private static Instant parseInstant(String text) {
        // Text without a zone offset throws DateTimeParseException, which fetch catches.
        return Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(text));
    }

    /** The DER bytes inside a PEM block - BEGIN/END lines dropped, base64 body decoded. */
    private static byte[] decodePem(String pem) {
        // The first pattern removes each dash-delimited BEGIN/END line, and the second removes all
        // whitespace, including line breaks, before decoding.
        String body = pem.replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(body);
    }

    /**
     * One fetched certificate: the private key, the public key as X.509 DER,
     * Mojang's v2 signature over it, and when it expires.
     */
    public record Held(PrivateKey privateKey, byte[] publicKeyDer, byte[] keySignatureV2, Instant expiresAt) {}

    /** No usable identity: no session, Mojang refused, or the certificate couldn't be read or used. */
    public static class IdentityException extends Exception {
        public IdentityException(String message) {
            super(message);
        }

        public IdentityException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
