package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;

/** Loads and caches the configured cape texture asset. Two sources,
 *  chosen by the {@code user:} prefix on {@link AbdiksConfig#capeName}:
 *
 *  <ul>
 *    <li><b>Bundled cape</b> — a bare name resolves to
 *        {@code abdiksmod:capes/<name>}.</li>
 *    <li><b>User cape</b> — {@code user:<id>} resolves its texture
 *        through {@link UserCapes}.</li>
 *  </ul>
 *
 *  Cached per cape name so we don't reconstruct the
 *  {@link ClientAsset.ResourceTexture} on every frame. Invalidated by
 *  {@link #reload()}. */
public class CustomCapeFeature {

    /** Last-resolved asset, or {@code null} when none is available. */
    private static ClientAsset.ResourceTexture current = null;
    private static String currentFor = null;

    /** Drop the cached asset so the next call to {@link #asset()}
     *  re-resolves against the current config. */
    public static void reload() {
        current = null;
        currentFor = null;
        UserCapes.forget();
    }

    /**
     * Unlike asset(), this also requires capeEnabled.
     */
    public static boolean isActive() {
        AbdiksConfig cfg = AbdiksConfig.get();
        return cfg.capeEnabled && cfg.capeName != null && !cfg.capeName.isBlank();
    }

    public static ClientAsset.ResourceTexture asset() {
        AbdiksConfig cfg = AbdiksConfig.get();
        String name = cfg.capeName;
        if (name == null || name.isBlank()) return null;
        // A null cache never counts as a hit, so a user cape whose texture isn't available yet is
        // looked up again on every call until it resolves.
        if (current != null && name.equals(currentFor)) return current;
        // Recorded before resolving, so currentFor names the cape even when the result is null.
        currentFor = name;
        if (name.startsWith(UserCapes.PREFIX)) {
            // Strips the prefix: "user:abc" looks up "abc".
            Identifier tex = UserCapes.textureFor(name.substring(UserCapes.PREFIX.length()));
            // null while no texture is available — render nothing meanwhile
            current = tex == null ? null : new ClientAsset.ResourceTexture(tex, tex);
        } else {
            current = new ClientAsset.ResourceTexture(
                    Identifier.fromNamespaceAndPath("abdiksmod", "capes/" + name)
            );
        }
        return current;
    }
}
