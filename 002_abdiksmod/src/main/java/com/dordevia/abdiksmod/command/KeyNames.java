/*
 * Builds both lookup maps once, through put, in a static initializer. It then answers name-to-code
 * and code-to-name queries and lists names for completion. code matches names in any case, but
 * isValid expects a name that is already uppercased.
 */
package com.dordevia.abdiksmod.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

/**
 * Two-way table between the persisted key names (uppercase tokens such as RSHIFT, F6, K) and GLFW
 * codes. Mouse buttons have negative codes, {@code -(button + 1)}, as {@code KeyState} reads them.
 * NONE is a valid name that disables a bind, so it has no code. ESC has no name: it unbinds.
 */
public final class KeyNames {
    public static final String NONE = "NONE";

    /**
     * Insertion order is kept, so names() lists letters, digits, function keys, numpad keys, named
     * keys and then mouse buttons, in the order put was called.
     */
    private static final Map<String, Integer> CODES = new LinkedHashMap<>();
    /**
     * This is the reverse of CODES. It is only looked up by code, so its order does not matter.
     */
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        // Letter and digit codes are consecutive in GLFW, so each is an offset from the first: 'C'
        // is GLFW_KEY_A + 2.
        for (char c = 'A'; c <= 'Z'; c++) put(String.valueOf(c), GLFW.GLFW_KEY_A + (c - 'A'));
        for (int i = 0; i <= 9; i++) put(String.valueOf(i), GLFW.GLFW_KEY_0 + i);
        for (int i = 1; i <= 25; i++) put("F" + i, GLFW.GLFW_KEY_F1 + i - 1);
        for (int i = 0; i <= 9; i++) put("NUMPAD" + i, GLFW.GLFW_KEY_KP_0 + i);
        put("SPACE", GLFW.GLFW_KEY_SPACE);
        put("ENTER", GLFW.GLFW_KEY_ENTER);
        put("TAB", GLFW.GLFW_KEY_TAB);
        put("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE);
        put("INSERT", GLFW.GLFW_KEY_INSERT);
        put("DELETE", GLFW.GLFW_KEY_DELETE);
        put("HOME", GLFW.GLFW_KEY_HOME);
        put("END", GLFW.GLFW_KEY_END);
        put("PAGEUP", GLFW.GLFW_KEY_PAGE_UP);
        put("PAGEDOWN", GLFW.GLFW_KEY_PAGE_DOWN);
        put("UP", GLFW.GLFW_KEY_UP);
        put("DOWN", GLFW.GLFW_KEY_DOWN);
        put("LEFT", GLFW.GLFW_KEY_LEFT);
        put("RIGHT", GLFW.GLFW_KEY_RIGHT);
        put("LSHIFT", GLFW.GLFW_KEY_LEFT_SHIFT);
        put("RSHIFT", GLFW.GLFW_KEY_RIGHT_SHIFT);
        put("LCTRL", GLFW.GLFW_KEY_LEFT_CONTROL);
        put("RCTRL", GLFW.GLFW_KEY_RIGHT_CONTROL);
        put("LALT", GLFW.GLFW_KEY_LEFT_ALT);
        put("RALT", GLFW.GLFW_KEY_RIGHT_ALT);
        put("CAPSLOCK", GLFW.GLFW_KEY_CAPS_LOCK);
        put("GRAVE", GLFW.GLFW_KEY_GRAVE_ACCENT);
        put("MINUS", GLFW.GLFW_KEY_MINUS);
        put("EQUALS", GLFW.GLFW_KEY_EQUAL);
        put("LBRACKET", GLFW.GLFW_KEY_LEFT_BRACKET);
        put("RBRACKET", GLFW.GLFW_KEY_RIGHT_BRACKET);
        put("BACKSLASH", GLFW.GLFW_KEY_BACKSLASH);
        put("SEMICOLON", GLFW.GLFW_KEY_SEMICOLON);
        put("APOSTROPHE", GLFW.GLFW_KEY_APOSTROPHE);
        put("COMMA", GLFW.GLFW_KEY_COMMA);
        put("PERIOD", GLFW.GLFW_KEY_PERIOD);
        put("SLASH", GLFW.GLFW_KEY_SLASH);
        // GLFW_MOUSE_BUTTON_1 is 0, so MOUSE1 stores -1 and MOUSE8 stores -8. This keeps mouse
        // codes apart from every keyboard code.
        for (int b = 0; b < 8; b++) put("MOUSE" + (b + 1), -(GLFW.GLFW_MOUSE_BUTTON_1 + b + 1));
    }

    private KeyNames() {}

    private static void put(String name, int code) {
        CODES.put(name, code);
        NAMES.put(code, name);
    }

    /** The GLFW code for a name (any case); null for NONE or an unknown name. */
    public static Integer code(String name) {
        // Uppercasing with Locale.ROOT lets "rshift" find RSHIFT under any default locale. NONE is
        // not in CODES, so it yields null just like an unknown name.
        return name == null ? null : CODES.get(name.toUpperCase(Locale.ROOT));
    }

    /** The name for a GLFW code (negative for mouse buttons); null when it has none. */
    public static String nameForCode(int code) {
        return NAMES.get(code);
    }

    /** Every bindable name, NONE included, for tab completion. */
    public static Collection<String> names() {
        List<String> all = new ArrayList<>(CODES.keySet());
        // NONE is appended after the keys. The list is read-only, so callers cannot change the
        // table through it.
        all.add(NONE);
        return Collections.unmodifiableList(all);
    }

    /** Whether an uppercase name can be stored: a known key or NONE. */
    public static boolean isValid(String upperName) {
        // Unlike code, this does no case folding, so "rshift" is not valid here.
        return NONE.equals(upperName) || CODES.containsKey(upperName);
    }
}
