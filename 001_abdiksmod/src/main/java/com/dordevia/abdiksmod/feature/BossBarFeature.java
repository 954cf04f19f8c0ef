package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.accessor.HudLayout;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.mixin.BossHealthOverlayAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;

/**
 * Custom Boss Bar feature for AbdiksMod.
 *
 * Draws one HUD line per watched boss bar that shows:
 * - The boss name
 * - Raw HP (if "show raw HP numbers" is enabled and the title contains it)
 * - Current HP as a percentage  (e.g. 36.2%)
 *
 * Phase alerts:
 * - Plays a ding when a watched boss bar reaches 0%, or stays at 1% or less for a second
 * - Only watches bosses on the whitelist (or all bosses if the whitelist is empty)
 */
public class BossBarFeature {

    /**
     * Each line is centred within a box this wide starting at x. For example, text 60 px wide
     * gives centeredX = x + 80 - 30 = x + 50.
     */
    private static final int BOX_WIDTH = 160;

    // Matches raw HP in forms like "1,234 / 5,678" or "1.2k / 3.4k"
    private static final Pattern HP_SLASH_PATTERN = Pattern.compile("([\\d,.]+[kKmMbB]?)\\s*/\\s*([\\d,.]+[kKmMbB]?)");
    // Matches raw HP in the form "5,678 HP" or "5,678❤"
    private static final Pattern HP_SUFFIX_PATTERN = Pattern.compile("([\\d,.]+[kKmMbB]?)\\s*(?:HP|❤)");

    /**
     * 0.01 is 1% progress.
     */
    private static final float PHASE_ALERT_THRESHOLD = 0.01f; // 1.0%
    /**
     * Progress at or below this value alerts on the same tick, with no confirmation delay.
     */
    private static final float PHASE_ALERT_ZERO_THRESHOLD = 0.0001f; // treat near-zero as true 0%
    private static final long PHASE_ALERT_CONFIRM_MILLIS = 1000L;

    // Tracks timestamps for low-HP (<=1%) and immediate zero-HP alert guards
    private static final Map<String, Long> pendingConfirmSince = new HashMap<>();
    /**
     * Titles that have already dinged. A title dings again only after it recovers above 1% or its
     * bar is gone for a tick. State is keyed by title, so bars with identical titles share it.
     */
    private static final Set<String> alertedTitles = new HashSet<>();

    /**
     * Called every HUD frame. Draws the custom boss bar display.
     *
     * @param context Render context
     * @param screenWidth Screen width
     * @param currentY Default Y position when none is configured
     */
    public static void render(GuiGraphicsExtractor context, int screenWidth, int currentY) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.bossBarEnabled) return;

        Minecraft client = Minecraft.getInstance();

        // Get all active boss bar events from vanilla
        List<LerpingBossEvent> activeBosses = getActiveBossBars(client);
        if (activeBosses.isEmpty()) return;

        // A negative config coordinate means unset, and the screen centre or the caller's Y is
        // used instead. Either way these are only defaults passed to HudLayout.resolve.
        int defaultX = cfg.bossBarX >= 0 ? cfg.bossBarX : (screenWidth / 2);
        int defaultY = cfg.bossBarY >= 0 ? cfg.bossBarY : currentY;
        int[] pos = HudLayout.resolve("boss_bar", defaultX, defaultY);
        int x = pos[0];
        int y = pos[1];

        for (LerpingBossEvent boss : activeBosses) {
            String title = boss.getName().getString();

            // Respect the whitelist
            if (!isWatchedBar(title, cfg)) continue;

            float progress = boss.getProgress(); // 0.0 – 1.0
            String text = buildDisplayString(title, progress, cfg);

            Component component = Component.literal(text)
                    .withStyle(ChatFormatting.WHITE);

            int textWidth = client.font.width(text);
            int centeredX = x + (BOX_WIDTH / 2) - (textWidth / 2);

            context.text(client.font, component, centeredX, y, 0xFFFFFFFF);

            // Each watched bar takes a 12 px row; unwatched bars take no space.
            y += 12;
        }
    }

    /**
     * Called every client tick. Checks watched boss bars for phase ends and fires a ding.
     */
    public static void onTick() {
        AbdiksConfig cfg = AbdiksConfig.get();

        // Disabling clears all state, so bars already at 0% when alerts are re-enabled ding again.
        if (!cfg.bossPhaseAlertEnabled) {
            if (!pendingConfirmSince.isEmpty()) pendingConfirmSince.clear();
            if (!alertedTitles.isEmpty()) alertedTitles.clear();
            return;
        }

        Minecraft client = Minecraft.getInstance();
        List<LerpingBossEvent> activeBosses = getActiveBossBars(client);
        Set<String> activeTitles = new HashSet<>();
        long now = System.currentTimeMillis();

        for (LerpingBossEvent boss : activeBosses) {
            String title = boss.getName().getString();
            if (!isWatchedBar(title, cfg)) continue;
            activeTitles.add(title);

            float progress = boss.getProgress();

            // Hard rule: instant alert when reaching essentially 0%.
            if (progress <= PHASE_ALERT_ZERO_THRESHOLD) {
                if (!alertedTitles.contains(title)) {
                    DingSoundFeature.playDing();
                    alertedTitles.add(title);
                }
                pendingConfirmSince.remove(title);
                continue;
            }

            // Low-HP rule: 1% or less must persist for at least 1 second.
            if (progress <= PHASE_ALERT_THRESHOLD) {
                if (alertedTitles.contains(title)) continue;

                // The first low tick starts the timer. The ding fires on the first tick at least
                // 1000 ms later. A tick above 1% in between removes the timer, so the wait starts
                // over.
                Long pendingSince = pendingConfirmSince.get(title);
                if (pendingSince == null) {
                    pendingConfirmSince.put(title, now);
                } else if ((now - pendingSince) >= PHASE_ALERT_CONFIRM_MILLIS) {
                    DingSoundFeature.playDing();
                    alertedTitles.add(title);
                    pendingConfirmSince.remove(title);
                }
                continue;
            }

            // Reset alert confirmation once boss has recovered above 1%.
            pendingConfirmSince.remove(title);
            alertedTitles.remove(title);
        }

        // Cleanup dead bar states.
        pendingConfirmSince.keySet().retainAll(activeTitles);
        alertedTitles.retainAll(activeTitles);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Returns true if this boss bar should be tracked/displayed.
     * If the whitelist is empty or "Show unlisted events" is on, all bars pass.
     */
    private static boolean isWatchedBar(String title, AbdiksConfig cfg) {
        // A null or empty whitelist, or the show-unlisted option, lets every bar through.
        // Otherwise a bar passes when its lowercased title contains a lowercased entry, so an
        // entry typed in the config file with capitals matches too.
        if (cfg.bossBarWhitelist == null || cfg.bossBarWhitelist.isEmpty()) return true;
        if (cfg.bossBarShowUnlistedEvents) return true;
        String lowerTitle = title.toLowerCase();
        return cfg.bossBarWhitelist.stream().anyMatch(entry -> lowerTitle.contains(entry.toLowerCase()));
    }

    /**
     * Builds the display string for a boss bar entry.
     * Format: "Boss Name 36.2%"  or "Boss Name 1,234 / 5,678 HP 36.2%"
     */
    private static String buildDisplayString(String title, float progress, AbdiksConfig cfg) {
        StringBuilder sb = new StringBuilder();
        sb.append(title);

        // Try to extract raw HP numbers from the title if they appear embedded
        if (cfg.bossBarShowRawHealth) {
            // The slash form is tried first and only its first match is used. The title is still
            // appended whole, so "Boss 1,234/5,678" renders as "Boss 1,234/5,678 1,234 / 5,678
            // HP".
            Matcher slashMatcher = HP_SLASH_PATTERN.matcher(title);
            Matcher suffixMatcher = HP_SUFFIX_PATTERN.matcher(title);
            if (slashMatcher.find()) {
                sb.append(" ").append(slashMatcher.group(1)).append(" / ").append(slashMatcher.group(2)).append(" HP");
            } else if (suffixMatcher.find()) {
                sb.append(" ").append(suffixMatcher.group(1)).append(" HP");
            }
        }

        if (cfg.bossBarShowPercent) {
            float pct = progress * 100f;
            // For example, progress 0.362 gives "36.2%". String.format uses the default locale, so
            // the decimal separator can be a comma.
            sb.append(" ").append(String.format("%.1f%%", pct));
        }

        return sb.toString();
    }

    /**
     * Accesses Minecraft's internal BossHealthOverlay events map via mixin accessor.
     */
    private static List<LerpingBossEvent> getActiveBossBars(Minecraft client) {
        BossHealthOverlay bossOverlay = client.gui.hud.getBossOverlay();
        BossHealthOverlayAccessor accessor = (BossHealthOverlayAccessor) bossOverlay;
        // A copy, so callers iterate a snapshot rather than the overlay's live map.
        return List.copyOf(accessor.abdiksmod$getEvents().values());
    }
}
