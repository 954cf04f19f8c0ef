/*
 * Wraps one relay socket for the player-size relay. Its connection query is built from the signed
 * identity fields plus the three scale values. connect and disconnect act on the same socket,
 * which also drives the returned future and the listener's events.
 */
package com.dordevia.abdiksmod.feature.playersize;

import com.dordevia.abdiksmod.feature.chat.RelaySocket;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The player-size relay connection: the identity as for the chat relay (challenge purpose
 * {@code "size"}) plus the local X/Y/Z scale, sent only here, at connect. Inbound frames are
 * {@code roster}, {@code joined} and {@code left}; {@link PlayerSizeFeature} reads them.
 */
public final class PlayerSizeRelayClient {
    /** Where the player-size relay is deployed. */
    public static final String RELAY_URL = System.getProperty("abdiksmod.sizerelay.url", "wss://chat-relay.example/size");

    /**
     * Owned per instance, so two clients hold two separate connections.
     */
    private final RelaySocket socket = new RelaySocket();

    /** Replaces any earlier connection of this client; completes once the socket is open. */
    public CompletableFuture<Void> connect(String uuid, String name, float scaleX, float scaleY, float scaleZ,
                                           long expiresAtMillis, String publicKeyBase64, String keySignatureV2Base64,
                                           long timestampMillis, String challengeSignatureBase64, Listener listener) {
        Map<String, String> query = RelaySocket.identity(uuid, name, expiresAtMillis, publicKeyBase64,
                keySignatureV2Base64, timestampMillis, challengeSignatureBase64);
        // Float.toString yields decimal text, so a scale of 1 is sent as "1.0" and a scale of one
        // half as "0.5".
        query.put("scaleX", Float.toString(scaleX));
        query.put("scaleY", Float.toString(scaleY));
        query.put("scaleZ", Float.toString(scaleZ));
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
