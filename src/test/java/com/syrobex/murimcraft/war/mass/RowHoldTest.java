/*
 * Tests RowHold. The main question is whether a row can be left unsent because the prediction from
 * its last sent state stays within tolerance of the current state. It also tests the distance
 * tolerance bands and the saturating q16 rounding.
 */
package com.syrobex.murimcraft.war.mass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RowHoldTest {

    private static RowHold.Row sentAt(long tick) {
        RowHold.Row r = new RowHold.Row();
        // Records a send at the given tick, at (10, 64, 10), moving 0.05 per tick on x, with yaw
        // 90 and flags 1.
        RowHold.sent(r, tick, 0f, 0f, 10, 64, 10, 0.05, 0, 90f, 0f, 1);
        return r;
    }

    @Test
    void aRowIsHeldOnlyWhileThePredictionStaysWithinTolerance() {
        RowHold.Row fresh = new RowHold.Row();
        // A row that was never sent is never held.
        assertFalse(RowHold.holds(fresh, 5, 10, 64, 10, 0, 0, 0, 0, 1, 10));
        RowHold.Row r = sentAt(100);
        // predicted 1 block on after 20 ticks
        assertTrue(RowHold.holds(r, 120, 11, 64, 10, 0.05, 0, 90f, 0f, 1, 10));
        // An error of 0.3 is outside the band at distance 10. The last argument is distance, and
        // at 60 the wider band accepts an error of 0.25.
        assertFalse(RowHold.holds(r, 120, 11.3, 64, 10, 0.05, 0, 90f, 0f, 1, 10));
        assertTrue(RowHold.holds(r, 120, 11.25, 64, 10, 0.05, 0, 90f, 0f, 1, 60));
        // flags change, forced bit, keyframe lapse, clock back, velocity, height, yaw
        assertFalse(RowHold.holds(r, 120, 11, 64, 10, 0.05, 0, 90f, 0f, 2, 10));
        assertFalse(RowHold.holds(sentWithFlags(0x11), 120, 11, 64, 10, 0.05, 0, 90f, 0f, 0x11, 10));
        // The row is not held once KEYFRAME ticks have passed since the send. It is also not held
        // at the send tick itself, or after a velocity, height or yaw change.
        assertFalse(RowHold.holds(r, 100 + RowHold.KEYFRAME, 10, 64, 10, 0.05, 0, 90f, 0f, 1, 10));
        assertFalse(RowHold.holds(r, 100, 10, 64, 10, 0.05, 0, 90f, 0f, 1, 10));
        assertFalse(RowHold.holds(r, 120, 11, 64, 10, 0.1, 0, 90f, 0f, 1, 10));
        assertFalse(RowHold.holds(r, 120, 11, 65.5, 10, 0.05, 0, 90f, 0f, 1, 10));
        assertFalse(RowHold.holds(r, 120, 11, 64, 10, 0.05, 0, 110f, 0f, 1, 10));
    }

    private static RowHold.Row sentWithFlags(int flags) {
        RowHold.Row r = new RowHold.Row();
        RowHold.sent(r, 100, 0f, 0f, 10, 64, 10, 0.05, 0, 90f, 0f, flags);
        return r;
    }

    @Test
    void toleranceBandsAndShortQuantisationSaturate() {
        // The bands switch at 40: just under 40 is near and 40 is mid. 96 falls in the far band.
        assertEquals(RowHold.TOL_NEAR, RowHold.tolerance(39.9));
        assertEquals(RowHold.TOL_MID, RowHold.tolerance(40));
        assertEquals(RowHold.TOL_FAR, RowHold.tolerance(96));
        assertEquals(32767, RowHold.q16(1e9));
        assertEquals(-32768, RowHold.q16(-1e9));
        // q16 rounds 2.6 up to 3 and clamps to the signed 16-bit range.
        assertEquals(3, RowHold.q16(2.6));
    }
}
