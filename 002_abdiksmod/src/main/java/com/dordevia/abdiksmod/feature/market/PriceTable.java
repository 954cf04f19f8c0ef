package com.dordevia.abdiksmod.feature.market;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client-side table of item prices, plus the item id/name tables. Prices are read from {@link
 * #get(String)} by item id.
 *
 * <p>Threading: a full table is staged and swapped in atomically (fresh map, volatile reference)
 * so readers never see a half-loaded full sync. Names are swapped the same way: both maps are
 * rebuilt and published by replacing the volatile references.
 */
public final class PriceTable {

    /** Entries accepted per table; a malformed/hostile update can't balloon memory. */
    private static final int MAX_ENTRIES = 200_000;

    /** One item's prices: lowest and average BIN from the auction house, and Bazaar buy/sell. */
    public record Price(double lowestBin, double avgBin, double bazaarBuy, double bazaarSell) {}

    /**
     * Readers call get() without a lock. Full syncs replace this reference and deltas patch the
     * map in place, so it must stay a concurrent map.
     */
    private static volatile Map<String, Price> prices = new ConcurrentHashMap<>();
    private static volatile int version = -1;
    /** Current table's version; -1 until the first table loads. */
    public static int version() { return version; }

    /** Millis when the current full table finished loading; 0 until the first load completes. */
    private static volatile long loadedAt = 0L;
    /** When the table loaded (epoch millis), 0 if it hasn't yet. */
    public static long loadedAt() { return loadedAt; }

    /** Full table being assembled from streamed pieces; see {@link #apply}. */
    private static Map<String, Price> staging = null;
    /**
     * The staging fields are only touched inside the synchronized apply, so they are not volatile.
     */
    private static int stagingVersion = -1;
    private static int stagingNextPiece = 0;

    /** Id -> display name. */
    private static volatile Map<String, String> idToName = new ConcurrentHashMap<>();
    /** Lowercased display name -> id. */
    private static volatile Map<String, String> nameToId = new ConcurrentHashMap<>();

    /**
     * A null key returns null instead of reaching the map, because ConcurrentHashMap rejects null
     * keys.
     */
    public static Price get(String key) {
        return key == null ? null : prices.get(key);
    }

    /** True once the item-names table has arrived. */
    public static boolean hasNames() {
        return !idToName.isEmpty();
    }

    public static boolean isEmpty() {
        return prices.isEmpty();
    }

    /**
     * Bazaar id for a typed name or id, or null. An exact (case-insensitive) name match wins;
     * otherwise the typed text is tried as an id (uppercased, spaces to underscores) and accepted
     * only if that row has a Bazaar buy or sell price above zero.
     */
    public static String bazaarIdFor(String typed) {
        if (typed == null) return null;
        String t = typed.trim();
        // The trimmed text is lowercased the same way applyNames keys nameToId, so the name match
        // ignores case.
        String byName = nameToId.get(t.toLowerCase(Locale.ROOT));
        if (byName != null) return byName;
        // Example: " enchanted diamond " becomes "ENCHANTED_DIAMOND".
        String asId = t.toUpperCase(Locale.ROOT).replace(' ', '_');
        Price p = prices.get(asId);
        return p != null && (p.bazaarBuy() > 0 || p.bazaarSell() > 0) ? asId : null;
    }

    /** Display name for an id (the id itself if the names table hasn't it). */
    public static String nameFor(String id) {
        String n = idToName.get(id);
        return n != null ? n : id;
    }

    /**
     * Apply one price frame (full or delta). Pieces of a full sync are staged and only published
     * once all {@code n} arrived in order, so readers never see a half-loaded table. Deltas patch
     * {@code prices} in place on top of the current version; removed ids are dropped with the last
     * piece. Returns false when the frame can't be applied.
     */
    static synchronized boolean apply(JsonObject msg) {
        // "v" is required. Without it Gson returns null here and the frame throws instead of
        // returning false.
        int v = msg.get("v").getAsInt();
        int i = msg.has("i") ? msg.get("i").getAsInt() : 0;
        int n = msg.has("n") ? msg.get("n").getAsInt() : 1;
        // A frame without i and n is a single last piece (i=0, n=1). With n=3, piece 2 is the
        // last.
        boolean last = i >= n - 1;
        JsonObject d = msg.has("d") && msg.get("d").isJsonObject() ? msg.getAsJsonObject("d") : new JsonObject();

        if (msg.has("full") && msg.get("full").getAsBoolean()) {
            // Piece 0 always starts over and discards any unfinished earlier sync.
            if (i == 0) { // first piece restarts staging
                staging = new HashMap<>();
                stagingVersion = v;
                stagingNextPiece = 0;
            }
            // Piece 0 passes the first three checks after the reset above, so a new sync can
            // always begin. A gap, a repeat or a different version drops staging until the next
            // piece 0.
            if (staging == null || v != stagingVersion || i != stagingNextPiece || n < 1 || n > 1_000) {
                staging = null; // out-of-order/foreign piece: abandon the staged table
                return false;
            }
            readRows(d, staging);
            stagingNextPiece++;
            if (last) {
                // stagingNextPiece equals n only if pieces 0..n-1 all arrived. An empty table is
                // refused, so it can't blank the live prices.
                if (stagingNextPiece != n || staging.isEmpty()) { staging = null; return false; }
                // version and loadedAt are set after the swap, so a reader can briefly see new
                // prices with the old version.
                prices = new ConcurrentHashMap<>(staging);
                staging = null;
                version = v;
                loadedAt = System.currentTimeMillis();
                MarketClient.tableUpToDate();
                System.out.println("[AbdiksMod] Market: price table loaded (" + prices.size() + " items).");
                BazaarWatchFeature.onPricesChanged();
            }
            return true;
        }

        // Delta: applies only on top of the current version.
        int base = msg.has("base") ? msg.get("base").getAsInt() : -2;
        // The delta applies on its base version, or again once the table is already at v. A
        // missing base is -2, which never equals the -1 of an unloaded table.
        if (base != version && !(base == v && version == v)) return false;
        // Rows go straight into the live map, so readers see earlier pieces of a delta before its
        // last piece arrives.
        readRows(d, prices);
        if (last) {
            // Removals run only with the last piece, after its rows were written.
            if (msg.has("rm") && msg.get("rm").isJsonArray()) {
                for (var e : msg.getAsJsonArray("rm"))
                    if (e.isJsonPrimitive()) prices.remove(e.getAsString());
            }
            version = v;
            MarketClient.tableUpToDate();
            BazaarWatchFeature.onPricesChanged();
        }
        return true;
    }

    /**
     * Reads {@code id -> [lowestBin, avgBin, bazaarBuy, bazaarSell]} rows into {@code into}, up to
     * {@link #MAX_ENTRIES}; oversize ids and malformed rows are skipped rather than trusted.
     */
    private static void readRows(JsonObject d, Map<String, Price> into) {
        for (var e : d.entrySet()) {
            // The cap is checked before each row. Once the map is full, updates to existing ids
            // stop too.
            if (into.size() >= MAX_ENTRIES) break;
            String key = e.getKey();
            if (key.length() > 80 || !e.getValue().isJsonArray()) continue;
            JsonArray a = e.getValue().getAsJsonArray();
            // A row needs exactly four numbers. A non-numeric element throws in getAsDouble, and
            // only that row is skipped.
            if (a.size() != 4) continue;
            try {
                into.put(key, new Price(a.get(0).getAsDouble(), a.get(1).getAsDouble(),
                        a.get(2).getAsDouble(), a.get(3).getAsDouble()));
            } catch (RuntimeException ignored) { /* malformed row: skip */ }
        }
    }

    /**
     * Apply one item-names frame. Piece 0 starts from empty maps, later pieces extend copies of
     * the current ones; the result replaces the live maps by swapping both references.
     */
    static synchronized void applyNames(JsonObject msg) {
        JsonObject d = msg.has("d") && msg.get("d").isJsonObject() ? msg.getAsJsonObject("d") : new JsonObject();
        int i = msg.has("i") ? msg.get("i").getAsInt() : 0;
        // Piece 0 resets both maps. Any later piece is merged into the current maps with no order
        // or version check.
        Map<String, String> ids = i == 0 ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(idToName);
        Map<String, String> names = i == 0 ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(nameToId);
        for (var e : d.entrySet()) {
            // This counts ids copied from earlier pieces, so all pieces together stop at 20,000.
            if (ids.size() >= 20_000) break;
            if (!e.getValue().isJsonPrimitive()) continue;
            String id = e.getKey();
            String name = e.getValue().getAsString();
            if (id.length() > 80 || name.length() > 80) continue;
            ids.put(id, name);
            // When two names differ only by case, the id written last wins.
            names.put(name.toLowerCase(Locale.ROOT), id);
        }
        // swap in the new maps so readers never see a partly filled map
        idToName = ids;
        nameToId = names;
    }

    /** Compact coin amount for tooltips/labels: 2.2B / 450M / 12.5k / 1,234 / 12.34. */
    public static String shortCoins(double coins) {
        double a = Math.abs(coins);
        // Examples: 2_200_000_000 gives "2.2B" and 12_500 gives "12.5k". 999_999_999 rounds to
        // "1000M", because "%.2f" rounds 999.999999 up.
        if (a >= 1e9) return trim(coins / 1e9) + "B";
        if (a >= 1e6) return trim(coins / 1e6) + "M";
        if (a >= 1e4) return trim(coins / 1e3) + "k";
        // 100 up to 9,999 prints as a rounded whole number with commas, e.g. 1234.6 gives "1,235".
        // The sign is kept.
        if (a >= 100) return String.format(Locale.ROOT, "%,d", Math.round(coins));
        return trim(coins);
    }

    private static String trim(double v) {
        String s = String.format(Locale.ROOT, "%.2f", v);
        // Trailing zeros and then a bare dot are stripped: "12.50" gives "12.5" and "3.00" gives
        // "3". "NaN" and "Infinity" have no dot and pass through.
        if (s.contains(".")) s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s;
    }
}
