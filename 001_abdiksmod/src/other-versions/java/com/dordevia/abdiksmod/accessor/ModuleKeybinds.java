/*
 * Stores module-label-to-key-name bindings in the config's moduleKeybinds map and saves after
 * every change. It also runs a one-shot key capture. beginCapture marks one label as listening,
 * and the next onKey, cancelCapture or unbindCapturing call clears it, so each capture ends after
 * one key.
 */
package com.dordevia.abdiksmod.accessor;

import com.dordevia.abdiksmod.command.KeyNames;
import com.dordevia.abdiksmod.config.AbdiksConfig;

public final class ModuleKeybinds {

    private ModuleKeybinds() {}

    private static volatile String listeningLabel = null;

    public static String keyFor(String moduleLabel) {
        return AbdiksConfig.get().moduleKeybinds.get(moduleLabel);
    }

    public static boolean isEmpty() {
        return AbdiksConfig.get().moduleKeybinds.isEmpty();
    }

    /**
     * Replaces any earlier key for the label. Several labels may hold the same key name, since
     * nothing checks for duplicates.
     */
    public static void bind(String moduleLabel, String keyName) {
        AbdiksConfig.get().moduleKeybinds.put(moduleLabel, keyName);
        AbdiksConfig.get().save();
    }

    public static void unbind(String moduleLabel) {
        // Saves only when an entry was actually removed.
        if (AbdiksConfig.get().moduleKeybinds.remove(moduleLabel) != null) {
            AbdiksConfig.get().save();
        }
    }

    public static boolean isCapturing() {
        return listeningLabel != null;
    }

    public static boolean isCapturing(String moduleLabel) {
        return moduleLabel != null && moduleLabel.equals(listeningLabel);
    }

    public static void beginCapture(String moduleLabel) {
        listeningLabel = moduleLabel;
    }

    public static void cancelCapture() {
        listeningLabel = null;
    }

    public static void unbindCapturing() {
        String label = listeningLabel;
        listeningLabel = null;
        if (label != null) unbind(label);
    }

    public static void onKey(int glfwCode) {
        String label = listeningLabel;
        // The label is cleared before the lookup, so an unknown code with no key name still ends
        // the capture without binding anything.
        listeningLabel = null;
        if (label == null) return;
        String name = KeyNames.nameForCode(glfwCode);
        if (name == null) return;
        bind(label, name);
    }
}
