package com.dordevia.abdiksmod.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CoordParserTest {
    @Test
    void readsTheCoordsCommandFormAndBareNumbers() {
        assertEquals(new CoordParser.Coord(10, 64, -20), CoordParser.parse("Steve: x: 10, y: 64, z: -20"));
        assertEquals(new CoordParser.Coord(10, 64, -20.5), CoordParser.parse("Alex: 10 64 -20.5"));
    }

    @Test
    void noTripleGivesNull() {
        assertNull(CoordParser.parse("Alex: meet me at the hub"));
        assertNull(CoordParser.parse("Alex: 10 64 then"));
    }
}
