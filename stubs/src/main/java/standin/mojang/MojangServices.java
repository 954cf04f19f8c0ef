// Stand-in for Mojang's services (player certificates, name <-> UUID lookups): plain sign-in stand-in on loopback.
package standin.mojang;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows a few players (UUID, name, session token). {@code POST /player/certificates} with
 * {@code Bearer <token>} answers that player's certificate: a fresh RSA key pair made for the
 * token, and this service's own signature over the player's UUID, the expiry and the public key
 * (checked by {@link #verifyKeySignature}). {@code GET /users/profiles/minecraft/<name>} and
 * {@code GET /session/minecraft/profile/<uuid>} answer {@code {id, name}} or 404.
 */
public final class MojangServices {
    private static final Duration CERTIFICATE_LIFETIME = Duration.ofHours(48);
    private static final Duration REFRESH_AFTER = Duration.ofHours(40);

    private final KeyPair signing = newRsaKeyPair();
    private final Map<String, UUID> tokens = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> certificates = new ConcurrentHashMap<>();
    private final HttpServer server;

    private MojangServices() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/player/certificates", this::certificate);
        server.createContext("/users/profiles/minecraft/", ex -> profile(ex, byName(tail(ex))));
        server.createContext("/session/minecraft/profile/", ex -> profile(ex, byId(tail(ex))));
    }

    public static MojangServices start() throws IOException {
        MojangServices services = new MojangServices();
        services.server.start();
        return services;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base address for {@code abdiksmod.minecraftservices.url}, {@code .mojangapi.url} and {@code .sessionserver.url}. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The key relays check a certificate's {@code publicKeySignatureV2} against. */
    public PublicKey signingKey() {
        return signing.getPublic();
    }

    /** A player this service knows, signed in with {@code accessToken}. */
    public void addPlayer(UUID uuid, String name, String accessToken) {
        names.put(uuid, name);
        tokens.put(accessToken, uuid);
    }

    public static boolean verifyKeySignature(PublicKey mojangKey, UUID uuid, long expiresAtMillis, byte[] publicKeyDer, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(mojangKey);
            verifier.update(signedBytes(uuid, expiresAtMillis, publicKeyDer));
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static byte[] signedBytes(UUID uuid, long expiresAtMillis, byte[] publicKeyDer) {
        return ByteBuffer.allocate(24 + publicKeyDer.length).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).putLong(expiresAtMillis).put(publicKeyDer).array();
    }

    private void certificate(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        UUID uuid = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (!"POST".equals(ex.getRequestMethod()) || uuid == null) {
            reply(ex, "POST".equals(ex.getRequestMethod()) ? 401 : 405, null);
            return;
        }
        String token = auth.substring(7);
        JsonObject held = certificates.get(token);
        if (held == null || Instant.parse(held.get("expiresAt").getAsString()).isBefore(Instant.now())) {
            held = issue(uuid);
            certificates.put(token, held);
        }
        reply(ex, 200, held);
    }

    private JsonObject issue(UUID uuid) {
        KeyPair pair = newRsaKeyPair();
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        Instant expiresAt = now.plus(CERTIFICATE_LIFETIME);
        byte[] publicDer = pair.getPublic().getEncoded();
        JsonObject keyPair = new JsonObject();
        keyPair.addProperty("privateKey", pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
        keyPair.addProperty("publicKey", pem("PUBLIC KEY", publicDer));
        JsonObject cert = new JsonObject();
        cert.add("keyPair", keyPair);
        cert.addProperty("publicKeySignatureV2", Base64.getEncoder().encodeToString(
                sign(signing.getPrivate(), signedBytes(uuid, expiresAt.toEpochMilli(), publicDer))));
        cert.addProperty("expiresAt", expiresAt.toString());
        cert.addProperty("refreshedAfter", now.plus(REFRESH_AFTER).toString());
        return cert;
    }

    private void profile(HttpExchange ex, UUID uuid) throws IOException {
        String name = uuid != null ? names.get(uuid) : null;
        if (name == null) {
            reply(ex, 404, null);
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("id", uuid.toString().replace("-", ""));
        body.addProperty("name", name);
        reply(ex, 200, body);
    }

    private UUID byName(String name) {
        for (Map.Entry<UUID, String> e : names.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) return e.getKey();
        }
        return null;
    }

    private static UUID byId(String undashed) {
        if (!undashed.matches("[0-9a-fA-F]{32}")) return null;
        return UUID.fromString(undashed.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
    }

    private static String tail(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body != null ? body.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String pem(String label, byte[] der) {
        return "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END " + label + "-----\n";
    }

    private static byte[] sign(PrivateKey key, byte[] data) {
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(data);
            return signer.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair newRsaKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
