/*
 * Tests the flight mode enum's wire codes and traits. Every mode's code decodes back to that mode,
 * and code 3 is skipped. Any code with no mode, including negatives and codes past the last,
 * decodes to NONE.
 */
package com.syrobex.murimcraft.qinggong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FlightModeTest {

    @Test
    void codesSkipRetiredWaterAndUnknownCodesDecodeToNone() {
        assertEquals(2, FlightMode.GLIDE.code());
        assertEquals(4, FlightMode.TREAD.code());
        assertEquals(9, FlightMode.CRUSH.code());
        for (FlightMode m : FlightMode.values()) assertEquals(m, FlightMode.by(m.code()));
        assertEquals(FlightMode.NONE, FlightMode.by(3));
        assertEquals(FlightMode.NONE, FlightMode.by(10));
        assertEquals(FlightMode.NONE, FlightMode.by(-1));
    }

    @Test
    void modeTraits() {
        // CRUSH is not qinggong. DESCENT is qinggong that draws world qi and costs none of the
        // player's own.
        assertFalse(FlightMode.CRUSH.qinggong());
        assertTrue(FlightMode.DESCENT.qinggong());
        assertTrue(FlightMode.DESCENT.drawsWorldQi());
        assertFalse(FlightMode.DESCENT.costsQi());
        assertFalse(FlightMode.CRUSH.exemptsFlyingKick());
        assertTrue(FlightMode.BURST.freeFlight());
        assertFalse(FlightMode.GLIDE.freeFlight());
    }
}
