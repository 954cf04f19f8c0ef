package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import net.minecraft.resources.Identifier;

/**
 * Resolves the identifier of the configured custom cape.
 *
 * The identifier uses the "abdiksmod" namespace and the path "capes/&lt;capeName&gt;".
 */
public class CustomCapeFeature {

    /** Resolved identifier for the currently active cape. Null if disabled. */
    private static Identifier currentCapeId = null;

    /** Call when config changes or on startup. */
    public static void reload() {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.capeEnabled || cfg.capeName == null || cfg.capeName.isBlank()) {
            currentCapeId = null;
            return;
        }
        // For example, capeName "red" gives abdiksmod:capes/red. The name is not trimmed.
        currentCapeId = Identifier.fromNamespaceAndPath("abdiksmod", "capes/" + cfg.capeName);
    }

    /** Returns true if a cape should be applied to all players. */
    public static boolean isActive() {
        // This reads the config directly, not the cached id, so it can disagree with textureId()
        // until reload() runs.
        AbdiksConfig cfg = AbdiksConfig.get();
        return cfg.capeEnabled && cfg.capeName != null && !cfg.capeName.isBlank();
    }

    /** Returns the texture location to use for any player when active. */
    public static Identifier textureId() {
        // A cached id is returned even after the config changes, until reload() is called. While
        // the cape is disabled, each call runs reload() and returns null.
        if (currentCapeId == null) reload();
        return currentCapeId;
    }
}
