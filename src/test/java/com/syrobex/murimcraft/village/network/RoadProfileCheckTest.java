/*
 * Exercises RoadProfileCheck.check, which takes a list of column samples, a step limit and a
 * further integer, and returns the rule violations it finds. The cases cover one over-limit rise
 * among several, a diagonal pair judged under the path limit, pairs skipped because their stretch
 * values lie far apart, duplicate samples in one column, and a single sample that breaks two rules
 * at once.
 */
package com.syrobex.murimcraft.village.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class RoadProfileCheckTest {

    /**
     * Every sample built here has the boolean cleared and the fifth value at 5, so only position,
     * surface and stretch vary between cases.
     */
    private static RoadProfileCheck.Sample s(int x, int z, int surface16, int stretch) {
        return new RoadProfileCheck.Sample(x, z, surface16, false, 5, stretch);
    }

    @Test
    void risesOverTheLimitAreReportedOnceAtTheLowerColumn() {
        // Surfaces 16, 32 and 40 give rises of 16 then 8, yet only one violation comes back,
        // placed at the first column x = 0.
        List<RoadProfileCheck.Violation> v = RoadProfileCheck.check(List.of(s(0, 0, 16, 0), s(1, 0, 32, 1), s(2, 0, 40, 2)),
                RoadProfileCheck.ROAD_STEP, Integer.MAX_VALUE);
        assertEquals(1, v.size());
        assertEquals(RoadProfileCheck.Rule.R1, v.getFirst().rule());
        assertEquals(0, v.getFirst().x());
        assertEquals(0, v.getFirst().y());
        // A diagonal neighbour rising by 32 under PATH_STEP is reported as R3 rather than R1.
        assertEquals(RoadProfileCheck.Rule.R3,
                RoadProfileCheck.check(List.of(s(0, 0, 16, 0), s(1, 1, 48, 1)), RoadProfileCheck.PATH_STEP, 4).getFirst().rule());
        // columns far apart along the road (a crossing) are not compared
        assertTrue(RoadProfileCheck.check(List.of(s(0, 0, 16, 0), s(1, 0, 64, 90)), RoadProfileCheck.ROAD_STEP, 4).isEmpty());
        // two samples in one column: the lower top counts
        assertTrue(RoadProfileCheck.check(List.of(s(0, 0, 16, 0), s(0, 0, 64, 0), s(1, 0, 20, 1)),
                RoadProfileCheck.ROAD_STEP, 4).isEmpty());
    }

    @Test
    void stairsOnTheDeckAndLowHeadroomAreViolations() {
        List<RoadProfileCheck.Violation> v = RoadProfileCheck.check(List.of(
                new RoadProfileCheck.Sample(3, 3, 24, true, 2, 0)), RoadProfileCheck.ROAD_STEP, 4);
        // With the boolean set and the fifth value at 2, one sample yields R4 and then R5, in that
        // order.
        assertEquals(List.of(RoadProfileCheck.Rule.R4, RoadProfileCheck.Rule.R5), v.stream().map(RoadProfileCheck.Violation::rule).toList());
        assertEquals(1, v.getFirst().y());
    }
}
