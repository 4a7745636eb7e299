/*
 * Tests HideoutLedger.today. It returns a player's stored Day only while the stored day number
 * matches the day asked for, and otherwise a fresh Day with both counters at zero.
 */
package com.syrobex.murimcraft.village.city.fronts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class HideoutLedgerTest {

    @Test
    void aPlayersDayStartsFreshOnceTheDayTurns() {
        HideoutLedger l = new HideoutLedger();
        UUID p = new UUID(1, 2);
        assertEquals(new HideoutLedger.Day(7, 0, 0), l.today(p, 7));
        l.put(p, new HideoutLedger.Day(7, 2, 15));
        assertEquals(new HideoutLedger.Day(7, 2, 15), l.today(p, 7));
        // Asking for day 8 ignores the stored day-7 counts, and an unknown player also gets zeros.
        assertEquals(new HideoutLedger.Day(8, 0, 0), l.today(p, 8));
        assertEquals(new HideoutLedger.Day(7, 0, 0), l.today(new UUID(3, 4), 7));
    }
}
