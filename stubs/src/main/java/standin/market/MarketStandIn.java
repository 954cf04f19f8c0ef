// Stand-in for the mod maker's market relay and AH query service: a small working replacement on loopback.
package standin.market;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Holds the auctions, Bazaar prices and item names of {@code standin/market/market.json} and
 * serves them two ways. The WebSocket pushes {@code {type:names}} and the full price table
 * ({@code {type:prices, full:true, v, i, n, d:{id:[lowestBin, avgBin, bazaarBuy, bazaarSell]}}},
 * {@value #PIECE_ROWS} rows a piece) on connect and on {@code {type:resync}}, and a delta
 * ({@code v, base, d, rm}) to every client after each change; lowest and average BIN are worked
 * out from the listed auctions. {@code POST /query} takes {@code [{query, maxPrice, includeEqual}]}
 * and answers {@code {"results":{query:{count, lowestPrice}}}}: the auctions whose item name
 * contains the query (any case) priced under {@code maxPrice}, or at it with {@code includeEqual}.
 */
public final class MarketStandIn extends WebSocketServer {
    private static final int PIECE_ROWS = 2;

    private final CountDownLatch started = new CountDownLatch(1);
    private final HttpServer http;
    private final Map<String, String> names = new TreeMap<>();
    private final List<JsonObject> auctions = new ArrayList<>();
    private final Map<String, double[]> bazaar = new TreeMap<>();
    private int version = 1;
    private boolean dropNextDelta;
    private int resyncs;

    private MarketStandIn() throws IOException {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        setDaemon(true);
        JsonObject data;
        try (var in = new InputStreamReader(MarketStandIn.class.getResourceAsStream("/standin/market/market.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        data.getAsJsonObject("names").entrySet().forEach(e -> names.put(e.getKey(), e.getValue().getAsString()));
        data.getAsJsonArray("auctions").forEach(a -> auctions.add(a.getAsJsonObject()));
        data.getAsJsonObject("bazaar").entrySet().forEach(e -> {
            JsonArray a = e.getValue().getAsJsonArray();
            bazaar.put(e.getKey(), new double[] {a.get(0).getAsDouble(), a.get(1).getAsDouble()});
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/query", this::query);
    }

    public static MarketStandIn launch() throws IOException, InterruptedException {
        MarketStandIn market = new MarketStandIn();
        market.start();
        market.started.await(10, TimeUnit.SECONDS);
        market.http.start();
        return market;
    }

    public void shutdown() throws InterruptedException {
        http.stop(0);
        stop(1000);
    }

    /** {@code abdiksmod.marketrelay.url}. */
    public String relayUrl() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** {@code abdiksmod.ahquery.url}. */
    public String queryUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/query";
    }

    /** Lists one more auction and pushes the resulting delta. */
    public synchronized void listAuction(String id, long price) {
        Map<String, double[]> before = table();
        JsonObject auction = new JsonObject();
        auction.addProperty("id", id);
        auction.addProperty("price", price);
        auctions.add(auction);
        Map<String, double[]> after = table();
        JsonObject d = new JsonObject();
        after.forEach((key, row) -> {
            if (!Arrays.equals(row, before.get(key))) d.add(key, row(row));
        });
        JsonArray rm = new JsonArray();
        before.keySet().stream().filter(key -> !after.containsKey(key)).forEach(rm::add);
        JsonObject delta = frame("prices", d);
        delta.addProperty("base", version);
        delta.addProperty("v", ++version);
        delta.add("rm", rm);
        if (dropNextDelta) {
            dropNextDelta = false; // lost on the way: no client sees this version's delta
        } else {
            broadcast(delta.toString());
        }
    }

    /** The next delta is computed but never reaches the clients, as if the frame were lost. */
    public synchronized void dropNextDelta() {
        dropNextDelta = true;
    }

    /** How many full tables clients have asked for with {@code resync}. */
    public synchronized int resyncs() {
        return resyncs;
    }

    /** Every priced id -> [lowestBin, avgBin, bazaarBuy, bazaarSell]. */
    private Map<String, double[]> table() {
        Map<String, double[]> table = new TreeMap<>();
        bazaar.forEach((id, bz) -> table.put(id, new double[] {0, 0, bz[0], bz[1]}));
        Map<String, List<Long>> listed = new TreeMap<>();
        auctions.forEach(a -> listed.computeIfAbsent(a.get("id").getAsString(), k -> new ArrayList<>()).add(a.get("price").getAsLong()));
        listed.forEach((id, prices) -> {
            double[] row = table.computeIfAbsent(id, k -> new double[4]);
            row[0] = prices.stream().mapToLong(Long::longValue).min().orElse(0);
            row[1] = prices.stream().mapToLong(Long::longValue).average().orElse(0);
        });
        return table;
    }

    private synchronized void sendAll(WebSocket conn) {
        JsonObject d = new JsonObject();
        names.forEach(d::addProperty);
        conn.send(frame("names", d).toString());
        List<Map.Entry<String, double[]>> rows = new ArrayList<>(table().entrySet());
        int n = (rows.size() + PIECE_ROWS - 1) / PIECE_ROWS;
        for (int i = 0; i < n; i++) {
            JsonObject piece = new JsonObject();
            rows.subList(i * PIECE_ROWS, Math.min(rows.size(), (i + 1) * PIECE_ROWS)).forEach(e -> piece.add(e.getKey(), row(e.getValue())));
            JsonObject full = frame("prices", piece);
            full.addProperty("full", true);
            full.addProperty("v", version);
            full.addProperty("i", i);
            full.addProperty("n", n);
            conn.send(full.toString());
        }
    }

    private void query(HttpExchange exchange) throws IOException {
        JsonObject results = new JsonObject();
        int status = 200;
        try (var in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            synchronized (this) {
                for (JsonElement e : JsonParser.parseReader(in).getAsJsonArray()) {
                    JsonObject q = e.getAsJsonObject();
                    String text = q.get("query").getAsString().toLowerCase(Locale.ROOT);
                    long max = q.get("maxPrice").getAsLong();
                    boolean orEqual = q.get("includeEqual").getAsBoolean();
                    int count = 0;
                    long lowest = 0;
                    for (JsonObject a : auctions) {
                        long price = a.get("price").getAsLong();
                        String name = names.getOrDefault(a.get("id").getAsString(), a.get("id").getAsString());
                        if (!name.toLowerCase(Locale.ROOT).contains(text) || price > max || price == max && !orEqual) continue;
                        lowest = count++ == 0 ? price : Math.min(lowest, price);
                    }
                    JsonObject r = new JsonObject();
                    r.addProperty("count", count);
                    r.addProperty("lowestPrice", lowest);
                    results.add(q.get("query").getAsString(), r);
                }
            }
        } catch (RuntimeException malformed) {
            status = 400;
        }
        JsonObject body = new JsonObject();
        body.add("results", results);
        byte[] out = status == 200 ? body.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static JsonArray row(double[] row) {
        JsonArray a = new JsonArray();
        for (double v : row) a.add(v);
        return a;
    }

    private static JsonObject frame(String type, JsonObject d) {
        JsonObject frame = new JsonObject();
        frame.addProperty("type", type);
        frame.add("d", d);
        return frame;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        sendAll(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JsonObject in = JsonParser.parseString(text).getAsJsonObject();
            if (in.has("type") && "resync".equals(in.get("type").getAsString())) {
                synchronized (this) {
                    resyncs++;
                }
                sendAll(conn);
            }
        } catch (RuntimeException malformed) {
            // ignored, as the relay ignores frames it cannot read
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) started.countDown(); // failed to bind: start() stops waiting
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
