/*
 * Runs one AhTrackerFeature poll against MarketStandIn's auctions, reached through the
 * abdiksmod.ahquery.url system property. It then compares the per-query MatchResult values. The
 * two watch entries differ only in includeEqual, which decides whether a listing priced exactly at
 * maxPrice counts as a match.
 */
package com.dordevia.abdiksmod.feature;

import static com.dordevia.abdiksmod.feature.chat.RelayStandIns.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.chat.ChatEula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.market.MarketStandIn;

/** The AH watchlist query against the market stand-in's auctions. */
class AhTrackerFeatureTest {

    @Test
    void queryCountsListingsAtTheMaxPriceOnlyWithIncludeEqual() throws Exception {
        MarketStandIn market = MarketStandIn.launch();
        System.setProperty("abdiksmod.ahquery.url", market.queryUrl());
        AbdiksConfig cfg = AbdiksConfig.get();
        // Marks the current ChatEula version as accepted before the poll runs.
        cfg.chatEulaAcceptedVersion = ChatEula.VERSION;
        // Both have a listing exactly at maxPrice: 1,000,000,000 for Hyperion, 30,000,000 for Juju.
        cfg.ahWatchlist = List.of(watch("Hyperion", 1_000_000_000L, true), watch("juju shortbow", 30_000_000L, false));
        try {
            // tickIfDue starts the query, and results are filled into the returned map later, so
            // the test polls that same map until both queries have entries.
            AhTrackerFeature.tickIfDue();
            Map<String, AhTrackerFeature.MatchResult> results = AhTrackerFeature.getResults();
            await(() -> results.size() == 2, "the AH query results");

            // With includeEqual on, Hyperion counts 2 listings, including the one exactly at
            // 1,000,000,000.
            assertEquals(new AhTrackerFeature.MatchResult(2, 950_000_000L), results.get("Hyperion"));
            // Juju's only candidate sits exactly at 30,000,000, so with includeEqual off nothing
            // matches and both fields are 0.
            assertEquals(new AhTrackerFeature.MatchResult(0, 0L), results.get("juju shortbow"));
        } finally {
            // Runs even on failure, so later tests get an empty watchlist and the market server is
            // stopped.
            cfg.ahWatchlist = new ArrayList<>();
            market.shutdown();
        }
    }

    private static AhWatchEntry watch(String query, long maxPrice, boolean includeEqual) {
        AhWatchEntry entry = new AhWatchEntry();
        entry.query = query;
        entry.maxPrice = maxPrice;
        entry.includeEqual = includeEqual;
        return entry;
    }
}
