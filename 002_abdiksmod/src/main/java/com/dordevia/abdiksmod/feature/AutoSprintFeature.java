package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;

/**
 * Auto-sprint toggle, backed by the mod's own config.
 */
public class AutoSprintFeature {
    /**
     * Reads the mod's own auto-sprint setting.
     */
    public static boolean isEnabled() {
        // Read on every call; nothing is cached here.
        return AbdiksConfig.get().autoSprintEnabled;
    }
}
