/*
 * Sends each enabled bind's chat commands to the server once per key press, polled from onTick.
 * Each tick it resolves the bind's key name through KeyNames, reads the live key state, and
 * compares it with the previous tick's state in lastDown, so a command only goes out on the
 * up-to-down edge. Nothing fires without a player and connection, or while any screen is open.
 */
package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.accessor.KeyState;
import com.dordevia.abdiksmod.command.KeyNames;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

public final class KeyCommandBindFeature {
    private KeyCommandBindFeature() {}

    /**
     * Keyed by identity, so two binds with identical fields are tracked separately; a bind with no
     * entry counts as up.
     */
    private static final Map<KeyCommandBind, Boolean> lastDown = new IdentityHashMap<>();

    public static void onTick() {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.keyCommandBindEnabled) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.getConnection() == null) return;
        // Don't fire while a screen (chat, inventory, etc.) is open.
        if (mc.gui.screen() != null) return;

        for (KeyCommandBind bind : cfg.keyCommandBinds) {
            if (!bind.enabled) continue;
            Integer code = KeyNames.code(bind.keyName);
            // An unknown key name skips the bind without recording any state for it.
            if (code == null) continue;
            boolean down = KeyState.isDown(code);
            boolean wasDown = lastDown.getOrDefault(bind, false);
            // Fire once on the press edge, not every tick the key is held.
            if (down && !wasDown) {
                for (String command : bind.commands) {
                    String trimmed = command.trim();
                    if (!trimmed.isEmpty()) mc.getConnection().sendCommand(trimmed);
                }
            }
            // Recorded on every pass, fired or not, so a held key stays true and cannot fire again
            // until it is seen released.
            lastDown.put(bind, down);
        }
    }
}
