// Stand-in for the mod maker's update server (version offer and jar download): plain, on loopback.
package standin.updates;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Holds one release (a four-part version and its jar) and an Ed25519 key pair of its own; it
 * cannot sign with the maker's key. {@code POST /version} answers {@code {version, sha256Hex,
 * signatureB64}}: the jar's SHA-256 and this server's signature over the 32 digest bytes.
 * {@code POST /download?version=V} answers the jar, 404 for another version. Both want the
 * client's identity body; a challenge signature (purpose + timestamp, SHA256withRSA under
 * {@code publicKeyB64}) that does not verify is answered 401.
 */
public final class UpdateServer {
    private final KeyPair signing;
    private final HttpServer server;
    private volatile String version;
    private volatile byte[] jar;

    private UpdateServer() throws IOException, GeneralSecurityException {
        signing = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/version", ex -> handle(ex, "abdiksmod-update-version"));
        server.createContext("/download", ex -> handle(ex, "abdiksmod-update-download"));
    }

    public static UpdateServer start() throws IOException, GeneralSecurityException {
        UpdateServer updates = new UpdateServer();
        updates.server.start();
        return updates;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base address for {@code abdiksmod.updates.url}. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The release offered from now on. */
    public void serve(String version, byte[] jar) {
        this.version = version;
        this.jar = jar.clone();
    }

    private void handle(HttpExchange ex, String purpose) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!"POST".equals(ex.getRequestMethod()) || !identityValid(body, purpose)) {
            reply(ex, "POST".equals(ex.getRequestMethod()) ? 401 : 405, new byte[0]);
            return;
        }
        String release = version;
        byte[] bytes = jar;
        if (release == null) {
            reply(ex, 404, new byte[0]);
            return;
        }
        if (purpose.endsWith("download")) {
            String query = ex.getRequestURI().getQuery();
            boolean asked = query != null && ("&" + query + "&").contains("&version=" + release + "&");
            reply(ex, asked ? 200 : 404, asked ? bytes : new byte[0]);
            return;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(signing.getPrivate());
            signer.update(digest);
            JsonObject offer = new JsonObject();
            offer.addProperty("version", release);
            offer.addProperty("sha256Hex", HexFormat.of().formatHex(digest));
            offer.addProperty("signatureB64", Base64.getEncoder().encodeToString(signer.sign()));
            reply(ex, 200, offer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            reply(ex, 500, new byte[0]);
        }
    }

    private static boolean identityValid(byte[] body, String purpose) {
        try {
            JsonObject id = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            Base64.Decoder b64 = Base64.getDecoder();
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(b64.decode(id.get("publicKeyB64").getAsString()))));
            byte[] purposeBytes = purpose.getBytes(StandardCharsets.UTF_8);
            verifier.update(ByteBuffer.allocate(purposeBytes.length + Long.BYTES).put(purposeBytes)
                    .putLong(id.get("timestampMillis").getAsLong()).array());
            return verifier.verify(b64.decode(id.get("challengeSignatureB64").getAsString()));
        } catch (Exception e) {
            return false;
        }
    }

    private static void reply(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
