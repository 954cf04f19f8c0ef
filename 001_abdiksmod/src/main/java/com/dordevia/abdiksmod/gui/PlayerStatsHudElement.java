/*
 * Shows one stat read from PlayerStatsFeature per instance, so seven instances with distinct ids
 * cover all the stats, each with its own enable flag and colour in AbdiksConfig. value asks the
 * feature for numbers, where a negative number means unknown, and formats them with comma
 * grouping; line then adds the glyph when icons are on. The box width comes from the stat's sample
 * text rather than the live value, and the preview always draws that sample.
 */
package com.dordevia.abdiksmod.gui;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.PlayerStatsFeature;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * One player stat from {@link PlayerStatsFeature} on its own movable HUD line, in the stat's
 * colour, with its glyph in front when {@code playerStatsShowIcons} is on. Draws nothing while the
 * value is unknown.
 */
public class PlayerStatsHudElement implements HudElement {

    /**
     * Each constant carries its glyph and a sample value; the sample both sizes the box and fills
     * the preview.
     */
    public enum Stat {
        HEALTH("❤", "1,500/1,500"),
        MANA("✎", "1,000/1,000"),
        OVERFLOW_MANA("ʬ", "250"),
        DEFENSE("❈", "500"),
        VITALITY("♨", "100"),
        EHP("EHP", "9,000"),
        SPEED("✦", "400");

        private final String icon;
        private final String sample;

        Stat(String icon, String sample) {
            this.icon = icon;
            this.sample = sample;
        }
    }

    private final Stat stat;

    public PlayerStatsHudElement(Stat stat) {
        this.stat = stat;
    }

    @Override
    public String id() {
        // Locale.ROOT keeps the lower-casing independent of the user's locale; OVERFLOW_MANA gives
        // "player_stats_overflow_mana".
        return "player_stats_" + stat.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean isEnabled() {
        AbdiksConfig cfg = AbdiksConfig.get();
        return switch (stat) {
            case HEALTH -> cfg.playerStatsHealthEnabled;
            case MANA -> cfg.playerStatsManaEnabled;
            case OVERFLOW_MANA -> cfg.playerStatsOverflowManaEnabled;
            case DEFENSE -> cfg.playerStatsDefenseEnabled;
            case VITALITY -> cfg.playerStatsVitalityEnabled;
            case EHP -> cfg.playerStatsEhpEnabled;
            case SPEED -> cfg.playerStatsSpeedEnabled;
        };
    }

    private int color() {
        AbdiksConfig cfg = AbdiksConfig.get();
        int rgb = switch (stat) {
            case HEALTH -> cfg.playerStatsHealthColor;
            case MANA -> cfg.playerStatsManaColor;
            case OVERFLOW_MANA -> cfg.playerStatsOverflowManaColor;
            case DEFENSE -> cfg.playerStatsDefenseColor;
            case VITALITY -> cfg.playerStatsVitalityColor;
            case EHP -> cfg.playerStatsEhpColor;
            case SPEED -> cfg.playerStatsSpeedColor;
        };
        // Config holds only the RGB part; OR-ing in a full alpha byte makes the text opaque, e.g.
        // 0x55FF55 becomes 0xFF55FF55.
        return 0xFF000000 | rgb;
    }

    /** The current value as shown, or null while unknown. */
    private String value() {
        return switch (stat) {
            case HEALTH -> pair(PlayerStatsFeature.health(), PlayerStatsFeature.maxHealth());
            case MANA -> pair(PlayerStatsFeature.mana(), PlayerStatsFeature.maxMana());
            case OVERFLOW_MANA -> single(PlayerStatsFeature.overflowMana());
            case DEFENSE -> single(PlayerStatsFeature.defense());
            case VITALITY -> single(PlayerStatsFeature.vitality());
            case EHP -> single(PlayerStatsFeature.ehp());
            case SPEED -> single(PlayerStatsFeature.speed());
        };
    }

    private static String single(long v) {
        // Any negative value means unknown and yields null; otherwise thousands are comma-grouped
        // regardless of locale, e.g. 1234 gives "1,234" and 0 gives "0".
        return v < 0 ? null : String.format(Locale.ROOT, "%,d", v);
    }

    private static String pair(long v, long max) {
        // Both halves must be known: health 1,234 with a max of -1 still gives null, so render
        // draws nothing.
        return v < 0 || max < 0 ? null : single(v) + "/" + single(max);
    }

    private String line(String value) {
        // With icons on, HEALTH at 1,234/1,500 becomes "❤ 1,234/1,500"; for EHP the glyph is the
        // word itself.
        return AbdiksConfig.get().playerStatsShowIcons ? stat.icon + " " + value : value;
    }

    @Override
    public int width() {
        // Measured on the sample, not the live value, so the box keeps one size while the numbers
        // change and even while they are unknown.
        return Minecraft.getInstance().font.width(line(stat.sample));
    }

    @Override
    public int height() {
        return 10;
    }

    @Override
    public void render(GuiGraphicsExtractor context, int x, int y) {
        String value = value();
        // An unknown value draws nothing at all, not even the glyph.
        if (value == null) return;
        context.text(Minecraft.getInstance().font, Component.literal(line(value)), x, y, color());
    }

    @Override
    public void renderPreview(GuiGraphicsExtractor context, int x, int y) {
        // The preview ignores the live value, so every enabled stat can be placed before the
        // feature has seen one.
        context.text(Minecraft.getInstance().font, Component.literal(line(stat.sample)), x, y, color());
    }
}
