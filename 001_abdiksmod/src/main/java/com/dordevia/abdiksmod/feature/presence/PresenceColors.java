package com.dordevia.abdiksmod.feature.presence;

/**
 * Fixed presence-color palette. Each entry has a {@code key} that is sent to the relay and mapped
 * back to an RGB value by {@link #rgbForKey}, a display label and the RGB itself.
 *
 * <p>Index 0 ({@code pink}) is the default ({@link #DEFAULT_INDEX}). The picker cycles through
 * {@code (index + 1) % PRESETS.length}.
 */
public final class PresenceColors {

    /**
     * key is the identifier sent on the wire, label is for display, and rgb is 0xRRGGBB with no
     * alpha.
     */
    public record Preset(String key, String label, int rgb) {}

    /**
     * The config stores an index into this array, so reordering or inserting entries changes
     * players' saved colors. Keys must be unique, because rgbForKey returns the first match.
     */
    public static final Preset[] PRESETS = {
        new Preset("pink",        "Pastel Pink",        0xFFC1D9),
        new Preset("lavender",    "Pastel Lavender",    0xD4C1FF),
        new Preset("sky",         "Pastel Sky",         0xB3DFFF),
        new Preset("mint",        "Pastel Mint",        0xB3FFDD),
        new Preset("peach",       "Pastel Peach",       0xFFD9B3),
        new Preset("lemon",       "Pastel Lemon",       0xFFF3B0),
        new Preset("rose",        "Pastel Rose",        0xEBC2BC),
        new Preset("coral",       "Pastel Coral",       0xEBCEBC),
        new Preset("apricot",     "Pastel Apricot",     0xEBDABC),
        new Preset("marigold",    "Pastel Marigold",    0xEBE6BC),
        new Preset("amber",       "Pastel Amber",       0xE6EBBC),
        new Preset("chartreuse",  "Pastel Chartreuse",  0xDAEBBC),
        new Preset("lime",        "Pastel Lime",        0xCEEBBC),
        new Preset("seafoam",     "Pastel Seafoam",     0xC2EBBC),
        new Preset("teal",        "Pastel Teal",        0xBCEBC2),
        new Preset("aqua",        "Pastel Aqua",        0xBCEBCE),
        new Preset("azure",       "Pastel Azure",       0xBCEBDA),
        new Preset("cornflower",  "Pastel Cornflower",  0xBCEBE6),
        new Preset("periwinkle",  "Pastel Periwinkle",  0xBCE6EB),
        new Preset("lilac",       "Pastel Lilac",       0xBCDAEB),
        new Preset("orchid",      "Pastel Orchid",      0xBCCEEB),
        new Preset("magenta",     "Pastel Magenta",     0xBCC2EB),
        new Preset("bubblegum",   "Pastel Bubblegum",   0xC2BCEB),
        new Preset("salmon",      "Pastel Salmon",      0xCEBCEB),
        new Preset("cherry",      "Pastel Cherry",      0xDABCEB),
        new Preset("blush",       "Pastel Blush",       0xE6BCEB),
        new Preset("honeydew",    "Pastel Honeydew",    0xEBBCE6),
        new Preset("ice",         "Pastel Ice",         0xEBBCDA),
        new Preset("wisteria",    "Pastel Wisteria",     0xEBBCCE),
        new Preset("fuchsia",     "Pastel Fuchsia",     0xEBBCC2),

    };

    public static final int DEFAULT_INDEX = 0;

    private PresenceColors() {}

    public static Preset byIndex(int index) {
        // An out-of-range index, such as a saved index beyond the current 30 entries, falls back
        // to the default preset.
        if (index < 0 || index >= PRESETS.length) return PRESETS[DEFAULT_INDEX];
        return PRESETS[index];
    }

    /** Returns the next index in the cycle: {@code (index + 1) % PRESETS.length}. */
    public static int nextIndex(int currentIndex) {
        // Example with 30 presets: 29 becomes 0. A negative input such as -2 gives -1, which
        // byIndex maps to the default.
        return (currentIndex + 1) % PRESETS.length;
    }

    /**
     * Maps a preset key to the RGB chosen for it in {@link #PRESETS}. Returns the default color for
     * unknown or null keys.
     */
    public static int rgbForKey(String key) {
        // A null or unknown key, including the empty string stored when a frame carries no color,
        // yields the default preset's RGB.
        if (key != null) {
            for (Preset p : PRESETS) {
                if (p.key().equals(key)) return p.rgb();
            }
        }
        return PRESETS[DEFAULT_INDEX].rgb();
    }
}
