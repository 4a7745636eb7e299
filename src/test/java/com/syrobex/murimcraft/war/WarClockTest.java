/*
 * Checks the war clock: the flag picks catch-up or pause, and catch-up owes only whole steps of
 * elapsed time, capped at the given number of days.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WarClockTest {
    private static final long MINUTE = 60_000L;

    @Test
    void catchUpOwesWholeStepsCappedAtMaxDaysAndPauseOwesNothing() {
        assertEquals(WarClock.Mode.CATCH_UP, WarClock.mode(true));
        assertEquals(WarClock.Mode.PAUSE, WarClock.mode(false));
        long start = 1_000_000L;
        // 95 minutes in 30-minute steps owes 3 × 30 = 90, and five days are cut to one day of 1440
        // minutes.
        assertEquals(90, WarClock.minutes(WarClock.Mode.CATCH_UP, start, start + 95 * MINUTE, 30, 1));
        assertEquals(24 * 60, WarClock.minutes(WarClock.Mode.CATCH_UP, start, start + 5L * 24 * 60 * MINUTE, 30, 1));
        assertEquals(0, WarClock.minutes(WarClock.Mode.PAUSE, start, start + 95 * MINUTE, 30, 1));
        // A last-tick stamp of 0 owes nothing, however far now is.
        assertEquals(0, WarClock.minutes(WarClock.Mode.CATCH_UP, 0, start, 30, 1));
    }
}
