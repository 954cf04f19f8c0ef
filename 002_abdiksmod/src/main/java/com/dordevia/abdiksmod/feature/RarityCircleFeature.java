package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/**
 * Draws a filled circle behind an item slot, colored to match the item's rarity as read from its
 * lore (or, for pets, from the name after the {@code "[Lvl N]"} tag).
 */
public final class RarityCircleFeature {

    private RarityCircleFeature() {}

    /**
     * Some words contain others ("UNCOMMON" has "COMMON", "VERY SPECIAL" has "SPECIAL");
     * matchRarityWord resolves this by taking the longest match.
     */
    private static final Set<String> RARITY_WORDS = Set.of(
        "COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC", "DIVINE", "SPECIAL", "VERY SPECIAL", "ADMIN"
    );

    /**
     * Draws the circle for the given item in the 16x16 slot whose top-left corner is
     * {@code x}/{@code y}. Does nothing when the feature is off, the stack is empty or no rarity
     * color is found.
     */
    public static void render(GuiGraphicsExtractor graphics, ItemStack itemStack, int x, int y) {
        if (!AbdiksConfig.get().rarityCircleEnabled) return;
        if (itemStack.isEmpty()) return;

        Integer rgb = findRarityColor(itemStack);
        if (rgb == null) return;
        // Forces full alpha so a lore color given as plain RGB draws opaque.
        int color = 0xFF000000 | (rgb & 0x00FFFFFF);

        // Circle centered on the slot.
        int centerX = x + 8;
        int centerY = y + 8;
        // Each span is one 1px-tall row; with radius 7.5 the rows cover dy -7..6 and dx at most
        // -7..6, so the circle stays inside the 16x16 slot.
        for (int[] span : ROW_SPANS) {
            int py = centerY + span[0];
            graphics.fill(centerX + span[1], py, centerX + span[2] + 1, py + 1, color);
        }
    }

    /**
     * Scans the item's lore bottom-up for the first non-blank line containing a known rarity word
     * and returns that line's rarity color. Items without lore yield {@code null}. If the lore has no
     * rarity line, falls back to the color of the hover name after a {@code "[Lvl N]"} tag, or
     * {@code null} if there is no such tag.
     */
    private static Integer findRarityColor(ItemStack itemStack) {
        ItemLore lore = itemStack.get(DataComponents.LORE);
        if (lore == null) return null;
        List<Component> lines = lore.lines();
        // Walks from the last line, so the lowest line with a rarity word decides.
        for (int i = lines.size() - 1; i >= 0; i--) {
            Component line = lines.get(i);
            String plain = line.getString();
            if (plain.isBlank()) continue;
            String matchedWord = matchRarityWord(plain);
            if (matchedWord != null) {
                // The first rarity line ends the search even if it has no colored run, so the pet
                // fallback is not tried and null is returned.
                return findDominantRunColor(line, matchedWord);
            }
        }

        // Pet fallback: color of the name text after its level tag.
        Component hoverName = itemStack.getHoverName();
        // Matching runs on the plain string, whose character offsets line up with the runs visited
        // in findDominantRunColorAfter.
        Matcher petLevelMatch = PET_LEVEL_PREFIX.matcher(hoverName.getString());
        if (!petLevelMatch.find()) return null;
        return findDominantRunColorAfter(hoverName, petLevelMatch.end());
    }

    private static String matchRarityWord(String plainText) {
        String best = null;
        for (String word : RARITY_WORDS) {
            if (plainText.contains(word) && (best == null || word.length() > best.length())) {
                best = word;
            }
        }
        return best;
    }

    /**
     * Matches a {@code "[Lvl N]"} tag at the start of a name, allowing up to four other characters
     * before the bracket, plus any whitespace after it.
     */
    private static final Pattern PET_LEVEL_PREFIX = Pattern.compile("^[^\\[]{0,4}\\[Lvl \\d+]\\s*");

    /**
     * Picks the color of a line's colored runs: a run whose stripped text equals the matched
     * rarity word wins; otherwise the run with the longest stripped text. Runs without a color
     * are ignored.
     */
    private static Integer findDominantRunColor(Component line, String rarityWord) {
        // Single-element arrays let the visitor lambda update results that must be effectively
        // final.
        Integer[] exactColor = {null};
        int[] bestLength = {-1};
        Integer[] bestColor = {null};
        line.visit((style, contents) -> {
            if (style.getColor() == null) return Optional.empty();
            String stripped = contents.strip();
            // Only the first run equal to the word is kept; later equal runs do not replace it.
            if (exactColor[0] == null && stripped.equals(rarityWord)) {
                exactColor[0] = style.getColor().getValue();
            }
            int visibleLength = stripped.length();
            // Strict > keeps the earlier run when two runs have the same stripped length.
            if (visibleLength > bestLength[0]) {
                bestLength[0] = visibleLength;
                bestColor[0] = style.getColor().getValue();
            }
            return Optional.empty();
        }, Style.EMPTY);
        return exactColor[0] != null ? exactColor[0] : bestColor[0];
    }

    /**
     * Color of the colored run with the longest stripped text, ignoring runs that end at or before
     * character offset {@code skipChars}.
     */
    private static Integer findDominantRunColorAfter(Component line, int skipChars) {
        int[] offset = {0};
        int[] bestLength = {-1};
        Integer[] bestColor = {null};
        line.visit((style, contents) -> {
            int start = offset[0];
            offset[0] += contents.length();
            // A run that straddles skipChars counts in full; only runs ending at or before it are
            // skipped.
            if (start + contents.length() <= skipChars) return Optional.empty();
            int visibleLength = contents.strip().length();
            // Runs without a color are not picked, but they still advanced the offset above.
            if (visibleLength > bestLength[0] && style.getColor() != null) {
                bestLength[0] = visibleLength;
                bestColor[0] = style.getColor().getValue();
            }
            return Optional.empty();
        }, Style.EMPTY);
        return bestColor[0];
    }

    /**
     * Precomputed pixel rows of a circle of radius {@value #RADIUS} around the slot center. Each
     * entry is {@code {dy, dxLeft, dxRight}}, drawn as a 1px-tall rect from {@code centerY+dy} to
     * {@code centerY+dy+1} spanning {@code [centerX+dxLeft, centerX+dxRight+1)}.
     */
    private static final double RADIUS = 7.5;
    private static final int[][] ROW_SPANS = computeRowSpans(RADIUS);

    private static int[][] computeRowSpans(double radius) {
        double radiusSq = radius * radius;
        int bound = (int) Math.ceil(radius) + 1;
        List<int[]> rows = new ArrayList<>();
        // Row centers sit at index+0.5, so indexes -bound..bound-1 are symmetric about the center;
        // with radius 7.5, bound is 9.
        for (int rowIndex = -bound; rowIndex < bound; rowIndex++) {
            double rowCenter = rowIndex + 0.5;
            int maxCol = -1;
            for (int colIndex = 0; colIndex < bound; colIndex++) {
                double colCenter = colIndex + 0.5;
                // Keeps a pixel whose center lies inside the circle; e.g. row 0 (center 0.5) keeps
                // columns up to 6, since 6.5²+0.5²=42.5 ≤ 56.25 but 7.5²+0.5² > 56.25.
                if (colCenter * colCenter + rowCenter * rowCenter <= radiusSq) {
                    maxCol = colIndex;
                }
            }
            if (maxCol >= 0) {
                // Mirrors the right half: maxCol 6 gives the span -7..6, i.e. 14 pixels with
                // centers symmetric about centerX.
                rows.add(new int[]{rowIndex, -(maxCol + 1), maxCol});
            }
        }
        return rows.toArray(new int[0][]);
    }
}
