/*
 * Works out what a chat component reads as under the game's built-in language alone. It swaps the
 * global language instance for the length of one getString call and puts the previous instance
 * back afterwards. The built-in language is loaded lazily and kept for every later call.
 */
package com.dordevia.abdiksmod.feature.badpixel;

import com.dordevia.abdiksmod.mixin.LanguageDefaultInvoker;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * Hide Mods: text a server can read back (an anvil rename) is rendered the way an unmodded
 * client would, so translation keys that only a mod defines stay raw instead of revealing the
 * mod. The program offers no option for it, so it is always on.
 */
public final class ModHideFeature {
    private ModHideFeature() {}

    /** Vanilla's built-in language, loaded once. */
    private static Language vanilla;

    /**
     * There is no setting behind this, so it always returns true.
     */
    public static boolean enabled() {
        return true;
    }

    /** The component's text resolved against vanilla's language only. */
    public static String getString(Component component) {
        Language current = Language.getInstance();
        // The language is global, so anything else that resolves text during this call also sees
        // the built-in language.
        Language.inject(vanillaLanguage());
        try {
            return component.getString();
        } finally {
            // Restored in finally, so an exception from getString cannot leave the built-in
            // language installed.
            Language.inject(current);
        }
    }

    private static Language vanillaLanguage() {
        // Loaded only once. If the invoker fails, the language current at that moment is cached
        // for good.
        if (vanilla == null) {
            try {
                vanilla = LanguageDefaultInvoker.abdiksmod$loadDefault();
            } catch (Throwable t) {
                // Only where the invoker is not applied; in game it comes with the same mixin
                // config as the anvil hook, and without it the current language is all there is.
                vanilla = Language.getInstance();
            }
        }
        return vanilla;
    }
}
