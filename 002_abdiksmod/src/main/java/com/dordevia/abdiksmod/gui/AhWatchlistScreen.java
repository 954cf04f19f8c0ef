/*
 * Adapts the shared list editor to auction watch entries, working directly on the config's
 * ahWatchlist list. values and flags split an entry into two text columns and one checkbox. write
 * turns edited text back into a new entry or rejects it with a message. label builds the one-line
 * summary, and enabled and setEnabled expose the watched switch.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.AhWatchEntry;

import java.util.Locale;

import net.minecraft.client.gui.screens.Screen;

/**
 * Edits {@code ahWatchlist}: per item query the highest price you would pay, whether a listing at
 * exactly that price counts ("At or under"), and whether the entry is watched at all.
 */
public class AhWatchlistScreen extends AbmListScreen<AhWatchEntry> {
    public AhWatchlistScreen(Screen parent) {
        super("AH Watchlist", parent, AbdiksConfig.get().ahWatchlist,
                new String[] {"Item", "Max price"}, new int[] {170, 90}, "At or under");
    }

    @Override
    protected String[] values(AhWatchEntry e) {
        return new String[] {e.query, String.valueOf(e.maxPrice)};
    }

    @Override
    protected boolean[] flags(AhWatchEntry e) {
        return new boolean[] {e.includeEqual};
    }

    @Override
    protected AhWatchEntry write(String[] values, boolean[] flags) {
        // The query is neither trimmed nor lowercased here, so it is stored exactly as typed.
        if (values[0].isEmpty()) return fail("Type an item first.");
        long price;
        try {
            // "1,500,000" and "1_500_000" are read as 1500000.
            price = Long.parseLong(values[1].replace(",", "").replace("_", ""));
        } catch (NumberFormatException e) {
            return fail("Max price must be a whole number of coins.");
        }
        // Zero and negative prices are refused; a value beyond the long range has already failed
        // parsing above.
        if (price <= 0) return fail("Max price must be above 0.");
        AhWatchEntry e = new AhWatchEntry();
        e.query = values[0];
        e.maxPrice = price;
        e.includeEqual = flags[0];
        return e;
    }

    @Override
    protected String label(AhWatchEntry e) {
        // Example: query "bone", price 1500000 and includeEqual true give "bone <= 1,500,000".
        // Locale.ROOT keeps the comma grouping whatever the player's locale is.
        return e.query + (e.includeEqual ? " <= " : " < ") + String.format(Locale.ROOT, "%,d", e.maxPrice);
    }

    @Override
    protected Boolean enabled(AhWatchEntry e) {
        return e.enabled;
    }

    @Override
    protected void setEnabled(AhWatchEntry e, boolean enabled) {
        e.enabled = enabled;
    }
}
