// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.locale;

/** The active language; no translations are loaded. */
public class Language {
    private static volatile Language instance = loadDefault();

    private static Language loadDefault() {
        return new Language();
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }
}
