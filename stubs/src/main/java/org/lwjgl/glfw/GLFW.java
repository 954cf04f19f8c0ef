// Stand-in for GLFW/LWJGL (device): the constants the mod uses and key/button state read from
// the stand-in's pressed set (the real GLFW needs the game's native window). Values per LWJGL's GLFW docs.
package org.lwjgl.glfw;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;

    public static final int GLFW_CURSOR_NORMAL = 0x00034001;

    public static final int GLFW_KEY_SPACE = 32;
    public static final int GLFW_KEY_APOSTROPHE = 39;
    public static final int GLFW_KEY_COMMA = 44;
    public static final int GLFW_KEY_MINUS = 45;
    public static final int GLFW_KEY_PERIOD = 46;
    public static final int GLFW_KEY_SLASH = 47;
    public static final int GLFW_KEY_0 = 48;
    public static final int GLFW_KEY_SEMICOLON = 59;
    public static final int GLFW_KEY_EQUAL = 61;
    public static final int GLFW_KEY_A = 65;
    public static final int GLFW_KEY_K = 75;
    public static final int GLFW_KEY_T = 84;
    public static final int GLFW_KEY_W = 87;
    public static final int GLFW_KEY_LEFT_BRACKET = 91;
    public static final int GLFW_KEY_BACKSLASH = 92;
    public static final int GLFW_KEY_RIGHT_BRACKET = 93;
    public static final int GLFW_KEY_GRAVE_ACCENT = 96;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_TAB = 258;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_INSERT = 260;
    public static final int GLFW_KEY_DELETE = 261;
    public static final int GLFW_KEY_RIGHT = 262;
    public static final int GLFW_KEY_LEFT = 263;
    public static final int GLFW_KEY_DOWN = 264;
    public static final int GLFW_KEY_UP = 265;
    public static final int GLFW_KEY_PAGE_UP = 266;
    public static final int GLFW_KEY_PAGE_DOWN = 267;
    public static final int GLFW_KEY_HOME = 268;
    public static final int GLFW_KEY_END = 269;
    public static final int GLFW_KEY_CAPS_LOCK = 280;
    public static final int GLFW_KEY_F1 = 290;
    public static final int GLFW_KEY_F6 = 295;
    public static final int GLFW_KEY_KP_0 = 320;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_LEFT_CONTROL = 341;
    public static final int GLFW_KEY_LEFT_ALT = 342;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;
    public static final int GLFW_KEY_RIGHT_CONTROL = 345;
    public static final int GLFW_KEY_RIGHT_ALT = 346;

    public static final int GLFW_MOUSE_BUTTON_1 = 0;
    public static final int GLFW_MOUSE_BUTTON_5 = 4;
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;

    /**
     * Concurrent sets let any thread press or read keys, whereas real GLFW answers these key and
     * button queries only on the main thread.
     */
    private static final Set<Integer> PRESSED_KEYS = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> PRESSED_BUTTONS = ConcurrentHashMap.newKeySet();

    private GLFW() {}

    /** GLFW_PRESS while the key is held in the stand-in, else GLFW_RELEASE; the window is ignored. */
    public static int glfwGetKey(long window, int key) {
        return PRESSED_KEYS.contains(key) ? GLFW_PRESS : GLFW_RELEASE;
    }

    /** GLFW_PRESS while the mouse button is held in the stand-in, else GLFW_RELEASE. */
    public static int glfwGetMouseButton(long window, int button) {
        // The window handle is ignored here as well; real GLFW reports the button state of that
        // window.
        return PRESSED_BUTTONS.contains(button) ? GLFW_PRESS : GLFW_RELEASE;
    }

    // Device side: the launcher and tests hold keys and buttons down here.

    public static void press(int key) {
        PRESSED_KEYS.add(key);
    }

    public static void release(int key) {
        PRESSED_KEYS.remove(key);
    }

    public static void pressMouseButton(int button) {
        PRESSED_BUTTONS.add(button);
    }

    public static void releaseMouseButton(int button) {
        PRESSED_BUTTONS.remove(button);
    }

    /** Lets go of every key and mouse button. */
    public static void releaseAll() {
        PRESSED_KEYS.clear();
        PRESSED_BUTTONS.clear();
    }
}
