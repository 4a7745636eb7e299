/*
 * Checks that day floors negative ticks, and that due caps the days caught up at once and reports
 * the rest as skipped.
 */
package com.syrobex.murimcraft.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RealmClockTest {

    @Test
    void dayFloorsNegativeTimesAndDueCapsCatchUpReportingSkippedDays() {
        assertEquals(-1, RealmClock.day(-1, 24_000));
        assertEquals(2, RealmClock.day(48_000, 24_000));
        // From day 10 to 15 five days pass: three are run, two are skipped and the new mark is 15.
        assertEquals(new RealmClock.Due(3, 2, 15), RealmClock.due(10, 15, 3));
        assertEquals(new RealmClock.Due(2, 0, 12), RealmClock.due(10, 12, 3));
        assertEquals(new RealmClock.Due(0, 0, 7), RealmClock.due(10, 7, 3));
        assertEquals(new RealmClock.Due(0, 0, 10), RealmClock.due(10, 10, 3));
    }
}
