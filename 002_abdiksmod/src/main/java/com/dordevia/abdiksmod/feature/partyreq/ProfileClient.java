/*
 * Caches profile summaries in one static concurrent map shared by every caller, and lets the whole
 * cache be emptied when the key used for look-ups changes.
 */
package com.dordevia.abdiksmod.feature.partyreq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SkyBlock profile look-ups for Party Requirements, made through the relay with the user's own
 * Hypixel key from {@link HypixelSecretStore} when one is saved, else the mod's built-in key.
 * Summaries are cached per player (lowercased name) so a party check does not ask twice.
 */
public final class ProfileClient {
    /** Lowercased player name -> the last summary fetched for them. */
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private ProfileClient() {}

    /**
     * Drops every cached summary, so the next look-up goes out again with whichever key is now
     * saved ({@code /abm apikey} calls this after saving or removing the key).
     */
    public static void clearCache() {
        // The whole map goes, because every cached summary was fetched with the earlier key.
        CACHE.clear();
    }
}
