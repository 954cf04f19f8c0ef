/*
 * Checks that KeyNames maps key names and GLFW codes in both directions. Names are matched
 * case-insensitively, and NONE is a valid name with no code. Unknown names and unlisted codes such
 * as Escape give null, and mouse buttons use negative codes.
 */
package com.dordevia.abdiksmod.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class KeyNamesTest {
    @Test
    void namesAndCodesMapBothWays() {
        assertEquals(GLFW.GLFW_KEY_RIGHT_BRACKET, KeyNames.code("RBRACKET"));
        assertEquals(GLFW.GLFW_KEY_K, KeyNames.code("k"));
        assertEquals("F6", KeyNames.nameForCode(GLFW.GLFW_KEY_F6));
        assertEquals("RSHIFT", KeyNames.nameForCode(KeyNames.code("RSHIFT")));
    }

    @Test
    void noneIsValidButHasNoCode() {
        assertTrue(KeyNames.isValid("NONE"));
        assertNull(KeyNames.code("NONE"));
        assertTrue(KeyNames.names().contains("NONE"));
        assertFalse(KeyNames.isValid("NOPE"));
        assertNull(KeyNames.code("NOPE"));
        assertNull(KeyNames.nameForCode(GLFW.GLFW_KEY_ESCAPE));
    }

    @Test
    void mouseButtonsAreNegative() {
        // Mouse buttons are encoded as -(GLFW button index + 1), so MOUSE1 (index 0) is -1 and
        // MOUSE5 (index 4) is -5, never overlapping key codes.
        assertEquals(-1, KeyNames.code("MOUSE1"));
        assertEquals(-(GLFW.GLFW_MOUSE_BUTTON_5 + 1), KeyNames.code("MOUSE5"));
        assertEquals("MOUSE2", KeyNames.nameForCode(-2));
    }
}
