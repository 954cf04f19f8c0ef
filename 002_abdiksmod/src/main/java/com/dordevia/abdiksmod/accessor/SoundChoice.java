package com.dordevia.abdiksmod.accessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * A UI sound choice: a sound id with its own volume (clamped to 0-1) and pitch (clamped
 * to 0.5-2). {@code NONE} means no sound.
 */
public record SoundChoice(String id, float volume, float pitch) {
    public static final String NONE = "none";

    /**
     * Example: volume 1.5 becomes 1 and pitch 0.1 becomes 0.5.
     */
    public SoundChoice {
        volume = Math.max(0f, Math.min(1f, volume));
        pitch = Math.max(0.5f, Math.min(2f, pitch));
    }

    public static SoundChoice none() { return new SoundChoice(NONE, 1f, 1f); }

    /**
     * Null, blank and "none" all mean silence, the same test that parse uses.
     */
    public boolean isNone() { return id == null || id.isBlank() || NONE.equals(id); }

    public void play() { play(1f); }

    /**
     * Plays at the choice's own volume scaled by {@code volumeScale} (negative scales
     * count as zero).
     */
    public void play(float volumeScale) {
        var sound = parse(id);
        if (sound == null) return;
        // Example: volume 0.8 with scale 0.5 plays at 0.4; a scale of -1 plays at 0.
        UiSound.play(sound, volume * Math.max(0f, volumeScale), pitch);
    }

    /**
     * Static, so a single preview slot is shared by every choice.
     */
    private static SoundInstance preview;

    /**
     * Plays this choice as a preview. Only one preview plays at a time: a fresh one stops
     * the previous.
     */
    public void playPreview(float volumeScale) {
        // Stopped before parsing, so previewing an unplayable id still silences the previous
        // preview.
        stopPreview();
        var sound = parse(id);
        if (sound == null) return;
        preview = UiSound.playInstance(sound, volume * Math.max(0f, volumeScale), pitch);
    }

    /** Stops any preview in progress. */
    public static void stopPreview() {
        UiSound.stop(preview);
        preview = null;
    }

    /**
     * A human name for a sound id: the namespace and first path segment are dropped and the
     * rest becomes words — {@code minecraft:ui.button.click} → {@code "Button Click"}.
     */
    public static String prettyName(String id) {
        if (id == null || id.isBlank() || NONE.equals(id)) return "None";
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        String[] parts = path.split("\\.");
        // A single-segment path keeps its segment, e.g. "minecraft:click" gives "Click";
        // "minecraft:entity.player.level_up" gives "Player Level Up".
        int start = parts.length > 1 ? 1 : 0; // drop the leading category segment (ui/item/music...)
        StringBuilder out = new StringBuilder();
        for (int i = start; i < parts.length; i++) {
            for (String word : parts[i].split("_")) {
                if (word.isEmpty()) continue;
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        // When no words remain, the raw path is returned instead of an empty name.
        return out.length() == 0 ? path : out.toString();
    }

    private static List<String> allIds;

    /** Every registered sound id, sorted and cached after the first call. */
    public static synchronized List<String> allSoundIds() {
        // Built once, so sounds registered after the first call are not listed.
        if (allIds == null) {
            List<String> ids = new ArrayList<>();
            for (Identifier key : BuiltInRegistries.SOUND_EVENT.keySet()) ids.add(key.toString());
            Collections.sort(ids);
            allIds = Collections.unmodifiableList(ids);
        }
        return allIds;
    }

    /** Case-insensitive match against the id and the pretty name (blank query matches all). */
    public static boolean matches(String id, String query) {
        if (query == null || query.isBlank()) return true;
        String q = query.trim().toLowerCase(Locale.ROOT);
        // Only the query is trimmed; the id is matched as it stands.
        return id.toLowerCase(Locale.ROOT).contains(q)
            || prettyName(id).toLowerCase(Locale.ROOT).contains(q);
    }

    private static Identifier parse(String id) {
        if (id == null || id.isBlank() || NONE.equals(id)) return null;
        try {
            return Identifier.parse(id);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
