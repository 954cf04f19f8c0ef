/*
 * Tests that sign text forming an arithmetic expression is replaced by its result, that plain text
 * and a negative result give null, and that turning the setting off disables rewriting.
 */
package com.dordevia.abdiksmod.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import org.junit.jupiter.api.Test;

class SignMathTest {
    @Test
    void rewritesSumsAndLeavesTextAlone() {
        AbdiksConfig.get().signMathEnabled = true;
        // Multiplication binds first: 3*4=12, plus 2 gives 14.
        assertEquals("14", SignMath.rewrite("2+3*4"));
        // The k suffix multiplies by a thousand: 2000+500=2500.
        assertEquals("2500", SignMath.rewrite("2k+500"));
        assertNull(SignMath.rewrite("Hello there"));
        // This would come to -5 and yields null instead of a rewrite.
        assertNull(SignMath.rewrite("5-10"));
        AbdiksConfig.get().signMathEnabled = false;
        assertNull(SignMath.rewrite("2+3*4"));
    }
}
