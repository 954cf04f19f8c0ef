// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.locale;

import java.util.Map;

/** A language: its translations, key to text. Vanilla's built-in one holds none here. */
public class Language {
    private static volatile Language instance = loadDefault();

    private final Map<String, String> translations;

    public Language(Map<String, String> translations) {
        this.translations = translations;
    }

    private static Language loadDefault() {
        return new Language(Map.of());
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** The key's text, or the key itself when this language has none. */
    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }
}
