/*
 * Wraps one relay socket for the presence relay. Its query is built from the signed identity
 * fields plus a colour key. Each instance owns its socket, so connect and disconnect act on that
 * single connection.
 */
package com.dordevia.abdiksmod.feature.presence;

import com.dordevia.abdiksmod.feature.chat.RelaySocket;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The presence relay connection: the identity as for the chat relay (challenge purpose
 * {@code "presence"}) plus the colour preset key others see. Inbound frames are
 * {@code roster}, {@code joined} and {@code left}; {@link PresenceFeature} reads them.
 */
public final class PresenceRelayClient {
    /** Where the presence relay is deployed. */
    public static final String RELAY_URL = System.getProperty("abdiksmod.presencerelay.url", "wss://chat-relay.example/presence");

    private final RelaySocket socket = new RelaySocket();

    /** Replaces any earlier connection of this client; completes once the socket is open. */
    public CompletableFuture<Void> connect(String uuid, String name, String colorKey, long expiresAtMillis,
                                           String publicKeyBase64, String keySignatureV2Base64, long timestampMillis,
                                           String challengeSignatureBase64, Listener listener) {
        Map<String, String> query = RelaySocket.identity(uuid, name, expiresAtMillis, publicKeyBase64,
                keySignatureV2Base64, timestampMillis, challengeSignatureBase64);
        // The preset key is added unchanged under the parameter name color.
        query.put("color", colorKey);
        return socket.connect(RELAY_URL, query, listener);
    }

    public void disconnect() {
        socket.disconnect();
    }

    /**
     * Only gives RelaySocket.Events a name of its own; it adds no methods.
     */
    public interface Listener extends RelaySocket.Events {}
}
