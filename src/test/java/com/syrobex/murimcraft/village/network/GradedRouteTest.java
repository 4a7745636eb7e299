/*
 * Tests the graded route finder on synthetic terrain. Each lookup returns two ints per column, and
 * from these a leg's cost is derived. A leg is refused as infinite past its grade or over a side
 * drop, and it is charged for excess rise and for water. Headings fall into sixteen sectors. A
 * full search must start and end on the goal points, stay within a band around the straight line,
 * and give up on short trips or thick walls.
 */
package com.syrobex.murimcraft.village.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

class GradedRouteTest {
    /**
     * Every column reads 64 with a second value of 0, so no leg has rise or water.
     */
    private static final BiFunction<Integer, Integer, int[]> FLAT = (x, z) -> new int[]{64, 0};

    @Test
    void aLegIsRefusedPastItsGradeAndChargedForExcessRiseRidgeAndWater() {
        // a 0 high, b 2 high, midpoint 1 high: run 8 at grade 0.1 costs 8 + 6 * 1.2^2 + 0.25 * 2
        BiFunction<Integer, Integer, int[]> ramp = (x, z) -> new int[]{x / 4, 0};
        // Each leg gets its own empty map, so nothing is carried between cases.
        assertEquals(17.14, GradedRoute.leg(0, 0, 8, 0, 0.1, 0, 0, ramp, new HashMap<>()), 1e-9);
        BiFunction<Integer, Integer, int[]> cliff = (x, z) -> new int[]{x >= 8 ? 10 : 0, 0};
        // A rise of 10 over a run of 8 is far beyond a grade of 0.1, so the leg comes back as
        // positive infinity.
        assertEquals(Double.POSITIVE_INFINITY, GradedRoute.leg(0, 0, 8, 0, 0.1, 0, 0, cliff, new HashMap<>()));
        BiFunction<Integer, Integer, int[]> wet = (x, z) -> new int[]{60, 63};
        // Each of the 8 blocks of run adds WATER to the base cost of 8 when the second value
        // stands above the first.
        assertEquals(8 + GradedRoute.WATER * 8, GradedRoute.leg(0, 0, 8, 0, 0.1, 0, 0, wet, new HashMap<>()), 1e-9);
        // For the wet column, height reports 64 rather than the first value of 60.
        assertEquals(64, GradedRoute.height(0, 0, wet, new HashMap<>()));
        // a drop of more than maxHang to either side refuses the leg
        BiFunction<Integer, Integer, int[]> ridge = (x, z) -> new int[]{Math.abs(z) > 2 ? 40 : 64, 0};
        assertEquals(Double.POSITIVE_INFINITY, GradedRoute.leg(0, 0, 8, 0, 0.1, 4, 6, ridge, new HashMap<>()));
    }

    @Test
    void headingsAreSixteenSectorsCounterClockwiseFromEast() {
        // East is sector 0 and positive z is a quarter turn counter-clockwise at sector 4, so each
        // quarter holds four sectors and (2, -1) lands in the last, 15.
        assertEquals(0, GradedRoute.heading(10, -1));
        assertEquals(4, GradedRoute.heading(0, 5));
        assertEquals(8, GradedRoute.heading(-3, 0));
        assertEquals(15, GradedRoute.heading(2, -1));
        // kerb gives 2 for 2.9 and 4 for 3.1, a jump of two across 3.
        assertEquals(2, GradedRoute.kerb(2.9));
        assertEquals(4, GradedRoute.kerb(3.1));
    }

    @Test
    void flatGroundIsRoutedOntoTheGoalAndShortOrWalledTripsAreNot() {
        // Searching flat ground from (0, 0) to (200, 40) gives a path whose first and last points
        // are exactly the endpoints, with every point within 48 of the straight segment and no
        // hairpins.
        GradedRoute.Result r = GradedRoute.search(0, 0, 200, 40, 16, 0.2, 48, 20_000, FLAT);
        assertArrayEquals(new int[]{0, 0}, r.points().getFirst());
        assertArrayEquals(new int[]{200, 40}, r.points().getLast());
        for (int[] p : r.points()) assertTrue(GradedRoute.segmentDistance(p[0], p[1], 0, 0, 200, 40) <= 48 + 1e-9);
        assertEquals(0, r.hairpins());
        // A trip of 20 returns null rather than a path.
        assertNull(GradedRoute.search(0, 0, 20, 0, 16, 0.2, 48, 20_000, FLAT));
        // a wall thicker than one leg (a thin one is bridged, paying only the ridge penalty)
        BiFunction<Integer, Integer, int[]> wall = (x, z) -> new int[]{x >= 100 && x <= 160 ? 120 : 64, 0};
        assertNull(GradedRoute.search(0, 0, 200, 0, 16, 0.2, 48, 20_000, wall));
    }
}
