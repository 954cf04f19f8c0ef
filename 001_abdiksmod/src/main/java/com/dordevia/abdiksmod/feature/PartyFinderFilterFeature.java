/*
 * Paints a translucent disc over Party Finder listings that include an ignored player.
 * drawOverlaysForSlots checks the config and the open screen's title, then reads names from each
 * active slot's item. It takes the owner from a hover name like "Name's Party" and members from
 * lore rows like "Name: Tank 12", and compares each case-insensitively with ignoredPlayers. For a
 * match it fills the precomputed ROW_SPANS around the slot's centre.
 */
package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

public final class PartyFinderFilterFeature {

    private PartyFinderFilterFeature() {}

    private static final Pattern PARTY_FINDER_TITLE =
            Pattern.compile(".*Party Finder.*", Pattern.CASE_INSENSITIVE);
    /**
     * The owner's name must be one token with no whitespace, followed exactly by "'s Party".
     */
    private static final Pattern OWNER_TITLE_LINE =
            Pattern.compile("^(\\S+)'s Party$");
    /**
     * Only lore lines with a name, a colon, one of these five roles and a number count; all other
     * lore lines are ignored.
     */
    private static final Pattern MEMBER_ROW_LINE =
            Pattern.compile("^(\\S+):\\s*(?:Tank|Healer|Mage|Berserk|Archer)\\s+\\d+$");

    private static final int OVERLAY_ARGB = 0xE8551A8B;

    private static final double RADIUS = 7.5;
    /**
     * Built once when the class loads; each entry is {rowOffset, minX, maxX}.
     */
    private static final int[][] ROW_SPANS = computeRowSpans(RADIUS);

    /**
     * Pre-compute per-scanline spans (row y → min,max x) whose pixel centers lie
     * inside the disc of radius {@code r} centered on the item.
     */
    private static int[][] computeRowSpans(double r) {
        double r2 = r * r;
        // For r = 7.5: ceil gives 8, so range is 9 and rows -9 to 8 are tested.
        int range = (int) Math.ceil(r) + 1;
        List<int[]> rows = new ArrayList<>();
        for (int y = -range; y < range; y++) {
            double cy = y + 0.5; // row center
            int minX = -1;
            int maxX = -1;
            for (int x = 0; x < range; x++) {
                double cx = x + 0.5; // span center
                // Row y = 0 (cy 0.5): x = 6 gives 42.25 + 0.25 <= 56.25, x = 7 gives 56.5, so maxX
                // = 6. Rows 7 and -8 (cy ±7.5) have no pixel inside, so the disc spans rows -7 to
                // 6.
                if (cx * cx + cy * cy <= r2) maxX = x;
            }
            if (maxX < 0) continue; // no pixel centers inside this row
            // Pixel x has its centre at x + 0.5, and its mirror image is pixel -x - 1. So maxX 6
            // gives span -7..6, 14 pixels.
            minX = -(maxX + 1); // symmetrical span around x=0
            rows.add(new int[]{y, minX, maxX});
        }
        return rows.toArray(new int[0][]);
    }

    public static void drawOverlaysForSlots(GuiGraphicsExtractor graphics, List<Slot> slots) {
        // Any exception is swallowed, so a bad item or config skips the overlay instead of
        // breaking the container screen's draw.
        try {
            AbdiksConfig cfg = AbdiksConfig.get();
            if (!cfg.partyIgnoreGuardEnabled) return;
            if (cfg.ignoredPlayers.isEmpty()) return;
            if (!isPartyFinderScreenOpen()) return;

            for (Slot slot : slots) {
                if (!slot.isActive()) continue;
                ItemStack stack = slot.getItem();
                if (!isIgnoredListing(stack, cfg)) continue;

                // Slot x/y is the top-left of the 16-pixel item, so +8 is its centre and the disc
                // covers cx-7 to cx+6.
                int cx = slot.x + 8;
                int cy = slot.y + 8;
                for (int[] span : ROW_SPANS) {
                    int py = cy + span[0];
                    // The fill's right and bottom edges are exclusive, hence +1: one pixel-tall
                    // strip per row.
                    graphics.fill(cx + span[1], py, cx + span[2] + 1, py + 1, OVERLAY_ARGB);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean isIgnoredListing(ItemStack stack, AbdiksConfig cfg) {
        if (stack.isEmpty()) return false;
        for (String name : extractNames(stack)) {
            for (String ignored : cfg.ignoredPlayers) {
                if (ignored.equalsIgnoreCase(name)) return true;
            }
        }
        return false;
    }

    private static boolean isPartyFinderScreenOpen() {
        Screen screen = Minecraft.getInstance().gui.screen();
        // matches() wrapped in .* accepts "Party Finder" anywhere in the title, in any case, but
        // only on container screens.
        if (!(screen instanceof AbstractContainerScreen<?>)) return false;
        return PARTY_FINDER_TITLE.matcher(screen.getTitle().getString()).matches();
    }

    private static List<String> extractNames(ItemStack stack) {
        List<String> names = new ArrayList<>();

        String title = stack.getHoverName().getString();
        Matcher ownerMatch = OWNER_TITLE_LINE.matcher(title);
        if (ownerMatch.matches()) names.add(ownerMatch.group(1));

        // Without a lore component only the owner's name from the title is checked.
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) {
            for (Component line : lore.lines()) {
                String plain = line.getString();
                Matcher m = MEMBER_ROW_LINE.matcher(plain);
                if (m.matches()) names.add(m.group(1));
            }
        }
        return names;
    }
}
