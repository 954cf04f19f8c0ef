package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.accessor.KeyState;
import com.dordevia.abdiksmod.accessor.ModuleKeybinds;
import com.dordevia.abdiksmod.command.KeyNames;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.gui.overlay.ModuleTreeOverlay;

import java.util.HashMap;
import java.util.Map;

/**
 * Fires toggles bound to a key via the module tree picker. Watches each bound module's key
 * directly with a held-down tracker (fires once per press).
 */
public final class ModuleBindFeature {
    private ModuleBindFeature() {}

    /**
     * Press state per toggle label, so toggles sharing a label share one state.
     */
    private static final Map<String, Boolean> lastDown = new HashMap<>();

    public static void onTick(boolean typing) {
        if (ModuleKeybinds.isEmpty()) return;
        // Don't fire while the player is typing or recording a bind.
        if (typing || ModuleKeybinds.isCapturing()) return;

        for (ModuleTreeOverlay.BindableToggle toggle : ModuleTreeOverlay.bindableToggles()) {
            // The Zoom toggle is never flipped here, even when a key is bound to it.
            if ("Zoom".equals(toggle.label())) continue;
            String keyName = ModuleKeybinds.keyFor(toggle.label());
            if (keyName == null) continue;
            Integer code = KeyNames.code(keyName);
            if (code == null) continue;
            boolean down = KeyState.isDown(code);
            boolean wasDown = lastDown.getOrDefault(toggle.label(), false);
            if (down && !wasDown) {
                toggle.setter().accept(!toggle.getter().getAsBoolean());
                AbdiksConfig.get().save();
            }
            lastDown.put(toggle.label(), down);
        }
    }
}
