/*
 * Holds a no-argument, package-private hook whose body is empty, so calling it reads nothing,
 * changes nothing and returns at once.
 */
package com.dordevia.abdiksmod.feature.market;

/**
 * The Bazaar Tracker's hook on the pushed {@link PriceTable}. This version has no Bazaar watchlist
 * (no setting, settings row or HUD), so nothing is checked.
 */
public final class BazaarWatchFeature {
    private BazaarWatchFeature() {}

    /**
     * Called by {@link PriceTable} after a full table or a delta is published; with no watchlist
     * it does nothing.
     */
    static void onPricesChanged() {
    }
}
