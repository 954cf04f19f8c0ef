// Stand-in for the Minecraft client: only what the mod calls, plain bodies.
package net.minecraft.client.resources.language;

import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;

/** Knows the languages; only the default one here. */
public class LanguageManager {
    private static final LanguageInfo DEFAULT_LANGUAGE = new LanguageInfo("US", "English", false);

    /** Only the default language: packs' language lists are not read. */
    private static Map<String, LanguageInfo> extractLanguages(Stream<PackResources> packs) {
        return Map.of("en_us", DEFAULT_LANGUAGE);
    }
}
