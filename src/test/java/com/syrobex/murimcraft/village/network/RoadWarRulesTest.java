/*
 * Pins the numbers RoadWarRules.DEFAULT gives for a clash between two forces (odds) and for
 * soldiers catching couriers (caught).
 */
package com.syrobex.murimcraft.village.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RoadWarRulesTest {

    @Test
    void lossesScaleWithTheRatioOfTheSidesAndAreCapped() {
        RoadWarRules r = RoadWarRules.DEFAULT;
        // The two entries shift with the ratio of the sides: 10 against 5 gives 380 and 0, and 10
        // against 100 gives 19 and 10. Lopsided fights stop at 900 for the first entry and 600 for
        // the second, and a side of zero yields nothing.
        assertArrayEquals(new long[]{380, 0}, r.odds(10, 5));
        assertArrayEquals(new long[]{19, 10}, r.odds(10, 100));
        assertArrayEquals(new long[]{900, 0}, r.odds(1000, 1));
        assertArrayEquals(new long[]{0, 600}, r.odds(1, 1000));
        assertArrayEquals(new long[]{0, 0}, r.odds(0, 5));
        assertArrayEquals(new long[]{0, 0}, r.odds(5, 0));
    }

    @Test
    void couriersCaughtScaleWithSoldiersUpToThePatrolCap() {
        RoadWarRules r = RoadWarRules.DEFAULT;
        // Ten soldiers catch 40, a thousand stop at the 600 ceiling, and a negative count gives 0.
        assertEquals(40, r.caught(10));
        assertEquals(600, r.caught(1000));
        assertEquals(0, r.caught(-3));
    }
}
