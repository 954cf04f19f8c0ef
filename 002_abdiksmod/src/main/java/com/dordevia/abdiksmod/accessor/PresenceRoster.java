package com.dordevia.abdiksmod.accessor;

import com.dordevia.abdiksmod.feature.presence.PresenceFeature;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Finds online mod users named in a piece of already rendered chat, so a presence marker
 * can be shown in front of it.
 *
 * <p>The primary source is the tab list; names seen there before are kept as a fallback
 * for players who are no longer listed.
 */
public final class PresenceRoster {
    private PresenceRoster() {}

    /** Names last seen in the tab list, keyed by UUID — a fallback for players no longer listed. */
    private static final Map<UUID, String> knownNames = new ConcurrentHashMap<>();

    /**
     * An online mod user whose name appears in the text, or {@code null}.
     *
     * @param rawComponentString the rendered text; formatting codes are stripped before matching
     */
    public static UUID findOnlineModUserInRenderedText(String rawComponentString) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) return null;
        String plain = ChatSender.stripFormatting(rawComponentString);
        if (plain == null) return null;
        for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
            UUID uuid = info.getProfile().id();
            if (!PresenceFeature.isOnline(uuid)) continue;
            String name = info.getProfile().name();
            if (name == null || name.isBlank()) continue;
            // Recorded for every online mod user visited before a match, so the fallback stays
            // current.
            knownNames.put(uuid, name);
            // A plain case-sensitive substring test, not a whole-word one; the first tab-list
            // match wins.
            if (plain.contains(name)) return uuid;
        }
        // Fallback for a player no longer in the tab list: names seen there earlier.
        for (var entry : knownNames.entrySet()) {
            // A cached name only counts while PresenceFeature still reports that UUID as online.
            if (PresenceFeature.isOnline(entry.getKey()) && plain.contains(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Puts the marker, in the user's presence color, in front of the original component. */
    public static MutableComponent prependMarker(UUID uuid, Component original) {
        // An unstyled parent holds both, so original does not inherit the marker's color.
        return Component.empty()
            .append(Component.literal("\u273f ").withStyle(Style.EMPTY.withColor(PresenceFeature.getColorRgb(uuid))))
            .append(original);
    }
}
