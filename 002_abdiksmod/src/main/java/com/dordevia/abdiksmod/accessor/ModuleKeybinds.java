package com.dordevia.abdiksmod.accessor;

import com.dordevia.abdiksmod.command.KeyNames;
import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Per-module keybinds: a module's bind is the key name (see {@link KeyNames}) persisted in
 * the config under the module's label. Features can register a custom getter/setter pair
 * to store their bind elsewhere. Also tracks the one label currently waiting for a
 * keypress to be bound.
 */
public final class ModuleKeybinds {
    private ModuleKeybinds() {}

    /**
     * Only one pending capture exists; beginCapture replaces any previous label.
     */
    private static volatile String listeningLabel = null;
    /**
     * Getter and setter are always registered together; a label with custom storage never uses
     * config.moduleKeybinds.
     */
    private static final Map<String, Supplier<String>> customGetters = new ConcurrentHashMap<>();
    private static final Map<String, Consumer<String>> customSetters = new ConcurrentHashMap<>();

    /** So a feature can expose its own keybind storage under {@code label}. */
    public static void registerCustom(String label, Supplier<String> getter, Consumer<String> setter) {
        customGetters.put(label, getter);
        customSetters.put(label, setter);
    }

    /** @return the bound key name, or {@code null} if unbound. */
    public static String keyFor(String moduleLabel) {
        Supplier<String> custom = customGetters.get(moduleLabel);
        if (custom != null) {
            String name = custom.get();
            // An empty custom value means unbound, which matches the "" that unbind hands to
            // custom setters.
            return (name == null || name.isEmpty()) ? null : name;
        }
        return AbdiksConfig.get().moduleKeybinds.get(moduleLabel);
    }

    /**
     * Looks only at the config map; binds kept in custom storage are not counted.
     */
    public static boolean isEmpty() { return AbdiksConfig.get().moduleKeybinds.isEmpty(); }

    public static void bind(String moduleLabel, String keyName) {
        Consumer<String> custom = customSetters.get(moduleLabel);
        if (custom != null) {
            custom.accept(keyName);
        } else {
            AbdiksConfig.get().moduleKeybinds.put(moduleLabel, keyName);
        }
        // The config is saved after either path.
        AbdiksConfig.get().save();
    }

    public static void unbind(String moduleLabel) {
        Consumer<String> custom = customSetters.get(moduleLabel);
        if (custom != null) {
            // Custom storage always gets "" and a save; the config path saves only when an entry
            // was removed.
            custom.accept("");
            AbdiksConfig.get().save();
        } else if (AbdiksConfig.get().moduleKeybinds.remove(moduleLabel) != null) {
            AbdiksConfig.get().save();
        }
    }

    /** Whether some row is currently waiting for a keypress. */
    public static boolean isCapturing() { return listeningLabel != null; }

    public static boolean isCapturing(String moduleLabel) {
        return moduleLabel != null && moduleLabel.equals(listeningLabel);
    }

    /** Starts listening for a keypress to bind {@code moduleLabel}. */
    public static void beginCapture(String moduleLabel) { listeningLabel = moduleLabel; }

    public static void cancelCapture() { listeningLabel = null; }

    /** Ends the pending capture and removes that module's bind. */
    public static void unbindCapturing() {
        String label = listeningLabel;
        // Cleared first, so the capture has already ended when unbind runs.
        listeningLabel = null;
        if (label != null) unbind(label);
    }

    /**
     * If a capture is pending, binds the pressed key to the pending module and ends the
     * capture; keys without a known name end the capture without binding.
     */
    public static void onKey(int glfwCode) {
        String label = listeningLabel;
        // Cleared before the name lookup, so any key, even one without a name, ends the capture.
        listeningLabel = null;
        if (label == null) return;
        String name = KeyNames.nameForCode(glfwCode);
        if (name == null) return;
        bind(label, name);
    }
}
