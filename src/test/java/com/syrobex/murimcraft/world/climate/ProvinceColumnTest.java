/*
 * Checks that a sect seat's biome pocket is full 700 blocks west of the seat and absent 700 blocks
 * east of it, with seed 0.
 */
package com.syrobex.murimcraft.world.climate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrobex.murimcraft.village.seat.SectSeatSites;

import org.junit.jupiter.api.Test;

class ProvinceColumnTest {
    private static final double EPS = 1e-9;

    @Test
    void aSeatsBiomePocketLiesSevenHundredBlocksWestOfIt() {
        long seed = 0L;
        // positions returns each seat as an x, z pair; the first seat is used.
        int[] seat = SectSeatSites.positions(seed)[0];
        // Columns are shared per thread, so read each one before probing the next.
        ProvinceColumn west = ProvinceColumn.of(seed, seat[0] - 700, seat[1]);
        assertEquals(1.0, west.pocketW, EPS);
        assertEquals(3, west.pocket);
        ProvinceColumn east = ProvinceColumn.of(seed, seat[0] + 700, seat[1]);
        assertEquals(0.0, east.pocketW, EPS);
    }
}
