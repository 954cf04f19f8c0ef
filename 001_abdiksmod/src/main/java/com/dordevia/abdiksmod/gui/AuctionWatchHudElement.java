/*
 * Renders the AH tracker HUD box from two inputs: the enabled, non-blank queries in the config
 * watchlist, and AhTrackerFeature's results map. render and renderPreview both go through draw;
 * the preview uses fixed sample data so the element can be placed without live results. Results
 * are looked up by the query string exactly as written in the watchlist.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.AhTrackerFeature;
import com.dordevia.abdiksmod.feature.AhWatchEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The AH Tracker: for each enabled watchlist entry, how many listings the relay found at or under
 * the entry's price and the lowest one. {@code ahDisplayMode} "LIST" gives one line per item,
 * "COMPACT" one summary line. Draws nothing while nothing is watched.
 */
public class AuctionWatchHudElement implements HudElement {
    private static final int MAX_LINES = 5;
    /**
     * Row height in pixels; height() reserves a title row plus MAX_LINES rows, 10 × 6 = 60.
     */
    private static final int LINE = 10;

    @Override
    public boolean isEnabled() {
        return AbdiksConfig.get().ahTrackerEnabled;
    }

    @Override
    public String id() {
        return "ah_tracker";
    }

    @Override
    public int width() {
        return 180;
    }

    @Override
    public int height() {
        return LINE * (1 + MAX_LINES);
    }

    @Override
    public void render(GuiGraphicsExtractor context, int x, int y) {
        List<String> watched = new ArrayList<>();
        for (AhWatchEntry e : AbdiksConfig.get().ahWatchlist) {
            // Disabled or blank entries are skipped, so they count neither in the COMPACT total
            // nor as LIST rows.
            if (e.enabled && e.query != null && !e.query.isBlank()) watched.add(e.query);
        }
        draw(context, x, y, watched, AhTrackerFeature.getResults());
    }

    @Override
    public void renderPreview(GuiGraphicsExtractor context, int x, int y) {
        draw(context, x, y, List.of("Hyperion", "Juju Shortbow"),
                Map.of("Hyperion", new AhTrackerFeature.MatchResult(2, 950_000_000L),
                        "Juju Shortbow", new AhTrackerFeature.MatchResult(0, 0L)));
    }

    private static void draw(GuiGraphicsExtractor context, int x, int y, List<String> watched,
            Map<String, AhTrackerFeature.MatchResult> results) {
        if (watched.isEmpty()) return;
        Minecraft client = Minecraft.getInstance();
        if ("COMPACT".equals(AbdiksConfig.get().ahDisplayMode)) {
            // Counts queries with at least one match: with Hyperion at 2 and Juju Shortbow at 0,
            // both watched, the line reads "AH: 1/2 under your price".
            long listed = watched.stream().filter(q -> results.containsKey(q) && results.get(q).count() > 0).count();
            context.text(client.font, Component.literal("AH: " + listed + "/" + watched.size() + " under your price"),
                    x, y, 0xFFFFAA00);
            return;
        }
        context.text(client.font, Component.literal("AH Tracker"), x, y, 0xFFFFAA00);
        // Only the first five watched entries get a row below the title.
        for (int i = 0; i < watched.size() && i < MAX_LINES; i++) {
            AhTrackerFeature.MatchResult r = results.get(watched.get(i));
            // "-" means no result yet for the query and "none" means a result with zero matches;
            // prices print with grouping, so 950000000 shows as 950,000,000.
            String state = r == null ? "-" : r.count() == 0 ? "none"
                    : r.count() + " listed, lowest " + String.format(Locale.ROOT, "%,d", r.lowestPrice());
            context.text(client.font, Component.literal(watched.get(i) + ": " + state), x, y + (i + 1) * LINE,
                    r != null && r.count() > 0 ? 0xFF55FF55 : 0xFFAAAAAA);
        }
    }
}
