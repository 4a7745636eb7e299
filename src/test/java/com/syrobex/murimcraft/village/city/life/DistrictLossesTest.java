/*
 * Tests DistrictLosses, which counts watchman deaths by city, a number and a period, and passer-by
 * deaths by city, district name and a period. Only the latest period recorded for a key keeps its
 * count.
 */
package com.syrobex.murimcraft.village.city.life;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DistrictLossesTest {

    @Test
    void deathsCountWithinTheirShiftOrDayAndStartOverWhenItTurns() {
        DistrictLosses l = new DistrictLosses();
        l.watchman("kaifeng", 3, 10);
        l.watchman("kaifeng", 3, 10);
        l.watchman("kaifeng", 4, 10);
        // Two deaths under (3, 10) count 2; the one under 4 is kept apart, and another city reads
        // 0.
        assertEquals(2, l.watchDead("kaifeng", 3, 10));
        assertEquals(0, l.watchDead("kaifeng", 3, 11));
        assertEquals(0, l.watchDead("luoyang", 3, 10));
        // Recording period 11 starts over, so period 10 now reads 0 instead of its earlier 2.
        l.watchman("kaifeng", 3, 11);
        assertEquals(1, l.watchDead("kaifeng", 3, 11));
        assertEquals(0, l.watchDead("kaifeng", 3, 10));
        // Passer-by counts are kept per district name, so a death in market leaves slum at 0.
        l.passerBy("kaifeng", "market", 5);
        assertEquals(1, l.crowdDead("kaifeng", "market", 5));
        assertEquals(0, l.crowdDead("kaifeng", "slum", 5));
        // Any recorded death marks the ledger dirty.
        assertTrue(l.isDirty());
    }
}
