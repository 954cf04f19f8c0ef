package com.dordevia.abdiksmod.feature.market;

/**
 * The Bazaar Tracker: tells the user when a watched Bazaar item's price hits its target, checked
 * on this device against the pushed {@link PriceTable}.
 */
public final class BazaarWatchFeature {
    private BazaarWatchFeature() {}

    /**
     * Called by {@link PriceTable} after a full table or a delta is published. The watchlist and
     * its HUD are not in this build yet, so there is nothing to re-check.
     */
    static void onPricesChanged() {
    }
}
