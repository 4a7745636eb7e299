/*
 * Checks that known seat names carry over their merit standing and that unrecognised rank names
 * start at zero.
 */
package com.syrobex.murimcraft.hierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SeatMigrationTest {

    @Test
    void knownSeatsKeepTheirStandingUnknownRanksStartAtZero() {
        assertEquals(12000, SeatMigration.merit("heavenly_demon"));
        assertEquals(60, SeatMigration.merit("demon_captain"));
        assertEquals(0, SeatMigration.merit("demon_soldier"));
        assertEquals(0, SeatMigration.merit("sweeper"));
    }
}
