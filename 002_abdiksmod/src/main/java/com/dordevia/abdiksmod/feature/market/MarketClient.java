/*
 * Keeps one shared socket to the market relay alive from the client tick and hands its inbound
 * JSON frames to PriceTable. onTick decides under the class lock whether to open or drop the
 * socket, and the socket callbacks clear the connecting flag once an attempt ends. handle parses
 * each frame and dispatches it by its type field. A refused price frame sends at most one resync
 * until a completed table or a new open clears resyncAsked, so a run of bad frames cannot flood
 * the relay.
 */
package com.dordevia.abdiksmod.feature.market;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.chat.ChatEula;
import com.dordevia.abdiksmod.feature.chat.RelaySocket;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * The market relay connection that feeds {@link PriceTable}. Only public market data travels:
 * nothing about the user or their items is sent, so the socket carries no identity.
 *
 * <p>Inbound frames: {@code {type:"names", i, d:{id:name}}} and {@code {type:"prices", ...}},
 * either a full table in pieces ({@code full:true, v, i, n, d}) or a delta
 * ({@code v, base, i, n, d, rm}). The relay pushes the names and a full table when the socket
 * opens, then deltas as prices move. A price frame the table refuses (a delta on another base, a
 * lost piece) makes the client send {@code {type:"resync"}} once; the relay answers with a full
 * table, and {@link #tableUpToDate()} allows the next request.
 */
public final class MarketClient {
    private static final long RETRY_MILLIS = 30_000L;

    /**
     * One socket for the whole client; every connect, disconnect and resync send goes through it.
     */
    private static final RelaySocket SOCKET = new RelaySocket();
    /** Guarded by the class lock. */
    private static boolean connecting;
    /**
     * Earliest wall-clock time for the next attempt, also guarded by the class lock; it is stamped
     * when an attempt starts, so the 30 s spacing counts from the attempt's start.
     */
    private static long nextAttemptAt;
    /** True from a resync request until a full table or delta completes. */
    private static volatile boolean resyncAsked;

    private MarketClient() {}

    /**
     * Call once per client tick: connects while the EULA is accepted and Price Tooltips are on
     * (retrying 30 s after a failed or lost connection), disconnects otherwise.
     */
    public static void onTick() {
        // Evaluated before the lock is taken, so the lock covers only the socket-state check and
        // update.
        boolean wanted = ChatEula.isAccepted() && AbdiksConfig.get().priceTooltipsEnabled;
        synchronized (MarketClient.class) {
            if (!wanted) {
                // The disconnect covers a connect still in flight as well as an open socket.
                // Zeroing nextAttemptAt lets a later re-enable connect on the very next tick
                // instead of waiting out the delay.
                if (connecting || SOCKET.isOpen()) SOCKET.disconnect();
                connecting = false;
                nextAttemptAt = 0L;
                return;
            }
            long now = System.currentTimeMillis();
            // Nothing to do while an attempt is pending, the socket is open, or the retry window
            // has not passed.
            if (connecting || SOCKET.isOpen() || now < nextAttemptAt) return;
            // Setting connecting inside the lock, before connect runs, stops a later tick from
            // starting a parallel attempt.
            connecting = true;
            nextAttemptAt = now + RETRY_MILLIS;
        }
        // Where the market relay is deployed, read at each connect.
        String url = System.getProperty("abdiksmod.marketrelay.url", "wss://chat-relay.example/market");
        // connect is called outside the lock with an empty header map, so the handshake adds no
        // extra headers.
        SOCKET.connect(url, Map.of(), new RelaySocket.Events() {
            @Override
            public void onOpen() {
                // A fresh socket clears any earlier resync request so the next refused frame can
                // ask again.
                resyncAsked = false;
                ended();
            }

            @Override
            public void onFrame(String jsonText) {
                handle(jsonText);
            }

            @Override
            public void onClose(int statusCode, String reason) {
                ended();
            }

            @Override
            public void onError(Throwable error) {
                ended();
            }
        });
    }

    /**
     * Synchronised on the class so connecting is cleared under the same lock onTick checks it;
     * after an open, isOpen is what holds off reconnects.
     */
    private static synchronized void ended() {
        connecting = false;
    }

    /**
     * Anything that is not a JSON object is dropped silently, and types other than names and
     * prices are ignored.
     */
    private static void handle(String jsonText) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(jsonText).getAsJsonObject();
        } catch (RuntimeException malformed) {
            return;
        }
        // A frame without a type field falls through both branches.
        String type = msg.has("type") ? msg.get("type").getAsString() : "";
        if (type.equals("names")) {
            PriceTable.applyNames(msg);
        } else if (type.equals("prices")) {
            boolean applied;
            try {
                // A prices frame that throws while applying is treated like a refused one, so it
                // also triggers a resync.
                applied = PriceTable.apply(msg);
            } catch (RuntimeException malformed) {
                applied = false;
            }
            // Only the first refusal since the flag was last cleared sends a resync; e.g. three
            // bad deltas in a row send one request.
            if (!applied && !resyncAsked) {
                resyncAsked = true;
                SOCKET.send("{\"type\":\"resync\"}");
            }
        }
    }

    /** Called by {@link PriceTable} when a full table or a delta has been completely applied. */
    static void tableUpToDate() {
        // Re-arms the resync request so a later refused frame can ask again.
        resyncAsked = false;
    }
}
