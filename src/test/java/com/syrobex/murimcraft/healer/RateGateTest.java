/*
 * Checks RateGate.allow on a current time, a last time and a gap. 120 after 100 with a gap of 20
 * passes and 119 does not. An earlier time is refused, but a negative last time or a zero gap lets
 * the call through in these cases.
 */
package com.syrobex.murimcraft.healer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RateGateTest {

    @Test
    void acceptsAfterGapAndAlwaysWithoutGapOrHistoryButNeverBackwards() {
        assertTrue(RateGate.allow(120, 100, 20));
        assertFalse(RateGate.allow(119, 100, 20));
        assertFalse(RateGate.allow(50, 100, 20));
        assertTrue(RateGate.allow(0, -1, 20));
        assertTrue(RateGate.allow(50, 100, 0));
    }
}
