/*
 * Checks that WaypointText builds the bracketed name, x, optional y, z share form.
 */
package com.syrobex.murimcraft.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WaypointTextTest {

    @Test
    void waypointsUseTheShareFormAndDropCharactersThatWouldEndAField() {
        assertEquals("[name:\"Kaifeng\", x:10, z:-20]", WaypointText.of("Kaifeng", 10, -20));
        // Quotes and square brackets are dropped from the name, so the given name comes out as Old
        // Gate, and the y field appears only when a height is passed.
        assertEquals("[name:\"Old Gate\", x:1, y:64, z:2]", WaypointText.of("\"Old [Gate]\"", 1, 64, 2));
    }
}
