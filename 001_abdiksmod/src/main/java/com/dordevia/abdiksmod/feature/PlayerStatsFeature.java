/*
 * onActionBarText strips formatting and searches the text for each stat pattern separately,
 * updating only the stats found and resetting the staleness counter when any was. onTick derives
 * speed every tick, counts ticks since the last useful line, and clears the action-bar values once
 * STALE_TICKS pass, or at once when there is no player. The getters expose the latest values, and
 * ehp combines health and defense.
 */
package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.accessor.ChatSender;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/**
 * The player's SkyBlock stats for the player-stats HUD. The server writes them into the action
 * bar, e.g. {@code "1,234/1,500❤     250❈ Defense     800/1,000✎ 120ʬ"}; each part found replaces
 * its value and a line without any leaves them all. Speed comes from the movement speed (0.1 =
 * 100), EHP from health and defense. Values unseen for {@link #STALE_TICKS} ticks are dropped.
 * A value of -1 means unknown.
 */
public final class PlayerStatsFeature {
    private PlayerStatsFeature() {}

    /** Ten seconds: the server repeats the stats line far more often while the player is on SkyBlock. */
    private static final int STALE_TICKS = 200;

    /**
     * Numbers may contain thousands commas but must start with a digit, so a leading comma is
     * never taken.
     */
    private static final Pattern HEALTH = Pattern.compile("(\\d[\\d,]*)/(\\d[\\d,]*)❤");
    private static final Pattern DEFENSE = Pattern.compile("(\\d[\\d,]*)❈");
    private static final Pattern MANA = Pattern.compile("(\\d[\\d,]*)/(\\d[\\d,]*)✎");
    private static final Pattern OVERFLOW_MANA = Pattern.compile("(\\d[\\d,]*)ʬ");
    private static final Pattern VITALITY = Pattern.compile("(\\d[\\d,]*)♨");

    private static long health = -1, maxHealth = -1, defense = -1, mana = -1, maxMana = -1,
            overflowMana = -1, vitality = -1, speed = -1;
    private static int ticksSinceLine = 0;

    public static void onActionBarText(String plain) {
        String text = ChatSender.stripFormatting(plain);
        boolean found = false;
        Matcher m = HEALTH.matcher(text);
        if (m.find()) {
            health = number(m.group(1));
            maxHealth = number(m.group(2));
            found = true;
        }
        m = DEFENSE.matcher(text);
        if (m.find()) {
            defense = number(m.group(1));
            found = true;
        }
        m = MANA.matcher(text);
        if (m.find()) {
            mana = number(m.group(1));
            maxMana = number(m.group(2));
            // Overflow mana is only shown while there is some.
            Matcher overflow = OVERFLOW_MANA.matcher(text);
            // With a mana part present but no ʬ part, overflow counts as 0 rather than unknown; a
            // line without mana leaves it as it was.
            overflowMana = overflow.find() ? number(overflow.group(1)) : 0;
            found = true;
        }
        m = VITALITY.matcher(text);
        if (m.find()) {
            vitality = number(m.group(1));
            found = true;
        }
        if (found) ticksSinceLine = 0;
    }

    public static void onTick() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            clearActionBarValues();
            speed = -1;
            return;
        }
        // Movement speed times 1000: 0.1 gives 100 and 0.13 gives 130.
        speed = Math.round(client.player.getSpeed() * 1000.0);
        // Pre-increment: the values clear on the 201st tick without a stats line, and the counter
        // restarts at 0.
        if (++ticksSinceLine > STALE_TICKS) clearActionBarValues();
    }

    private static void clearActionBarValues() {
        health = maxHealth = defense = mana = maxMana = overflowMana = vitality = -1;
        ticksSinceLine = 0;
    }

    private static long number(String digits) {
        // Commas are removed first, so "1,234" becomes 1234.
        String plain = digits.replace(",", "");
        // More digits than a long holds is no real stat.
        return plain.length() > 18 ? -1 : Long.parseLong(plain);
    }

    public static long health() { return health; }
    public static long maxHealth() { return maxHealth; }
    public static long defense() { return defense; }
    public static long mana() { return mana; }
    public static long maxMana() { return maxMana; }
    public static long overflowMana() { return overflowMana; }
    public static long vitality() { return vitality; }
    public static long speed() { return speed; }

    /** Effective health: the damage it takes to kill, health × (1 + defense / 100). */
    public static long ehp() {
        // Unknown if either input is unknown; health 1,000 and defense 250 give 1000 × 3.5 =
        // 3,500.
        return health < 0 || defense < 0 ? -1 : Math.round(health * (1 + defense / 100.0));
    }
}
