/*
 * Pins down how a marching column is laid out along an ArmyRoute: how wide each row may be, which
 * row and file each soldier takes, where a slot stands in the world, how far a soldier lags its
 * slot, and how far outer files are pulled in on bends. Each test builds a route by hand from
 * points, span ends and road class ordinals. It then calls the static ColumnLayout methods with a
 * distance along the route and a file count or soldier index.
 */
package com.syrobex.murimcraft.war.route;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ColumnLayoutTest {
    private static final double EPS = 1e-9;

    /** ACCESS (width 1) for 0..10, then GRAND (width 7) for 10..30, straight along +x. */
    private static ArmyRoute route() {
        return new ArmyRoute(1, 0, RouteCost.MARCH, List.of(new Pt(0, 0), new Pt(30, 0)),
                List.of(10.0, 30.0), List.of(RoadClass.ACCESS.ordinal(), RoadClass.GRAND.ordinal()),
                30, 0, 0, 0);
    }

    @Test
    void rowWidthIsTheRoadWidthCappedByFilesAndUnlimitedOffRoad() {
        ArmyRoute r = route();
        // At s=5 the road is ACCESS, one wide, so the row is 1 even with 3 files. At s=15 it is
        // GRAND, seven wide, so 3 files stay 3 and 9 files are cut to 7.
        assertEquals(1, ColumnLayout.widthAt(r, 5, 3));
        assertEquals(3, ColumnLayout.widthAt(r, 15, 3));
        assertEquals(7, ColumnLayout.widthAt(r, 15, 9));
        // A single PLAINS span gives no road width to cap the row, so all 9 files pass through.
        ArmyRoute open = new ArmyRoute(1, 0, RouteCost.MARCH, List.of(new Pt(0, 0), new Pt(30, 0)),
                List.of(30.0), List.of(RoadClass.PLAINS.ordinal()), 30, 0, 0, 0);
        assertEquals(9, ColumnLayout.widthAt(open, 5, 9));
    }

    @Test
    void rowsFillFrontToBackAndNarrowWhereTheyReachASmallerRoad() {
        ArmyRoute r = route();
        // head at 12: rows 0 (s=12) is on GRAND, row 1 (s=10) GRAND, row 2 (s=8) ACCESS.
        assertArrayEquals(new int[]{0, 2, 3}, ColumnLayout.rowFile(r, 12, 2, 3));
        // Index 3 wraps to row 1, file 0, since rows 0 and 1 both stand on GRAND and hold three
        // each.
        assertArrayEquals(new int[]{1, 0, 3}, ColumnLayout.rowFile(r, 12, 3, 3));
        // Row 2 stands at s=8 on ACCESS and holds a single file, so indices 6 and 7 fill rows 2
        // and 3 at width 1.
        assertArrayEquals(new int[]{2, 0, 1}, ColumnLayout.rowFile(r, 12, 6, 3));
        assertArrayEquals(new int[]{3, 0, 1}, ColumnLayout.rowFile(r, 12, 7, 3));
        // Eight soldiers fill rows of 3, 3, 1 and 1, which makes four rows; no soldiers make none.
        assertEquals(4, ColumnLayout.rows(r, 12, 8, 3));
        assertEquals(0, ColumnLayout.rows(r, 12, 0, 3));
    }

    @Test
    void slotsAreCentredOnTheRouteAndLagCountsOnlyLateralWhenAhead() {
        ArmyRoute r = route();
        ColumnLayout.Slot left = ColumnLayout.slot(r, 20, 0, 3);
        ColumnLayout.Slot mid = ColumnLayout.slot(r, 20, 1, 3);
        assertEquals(20, mid.x(), EPS);
        assertEquals(0, mid.z(), EPS);
        // heading +x: lateral direction is (fz, -fx) = (0, -1)
        assertEquals(-ColumnLayout.LATERAL, left.lateral(), EPS);
        assertEquals(ColumnLayout.LATERAL, left.z(), EPS);
        // Index 3 is row 1, one row back, and rows lie 2 blocks apart, so its x is 20 - 2 = 18.
        assertEquals(18, ColumnLayout.slot(r, 20, 3, 3).x(), EPS);
        // A soldier at x=25 is ahead of the slot at (20, 0), so only its sideways gap counts: 0 at
        // z=0, 1 at z=-1.
        assertEquals(0.0, ColumnLayout.lag(r, mid, 25, 0), EPS);
        assertEquals(1.0, ColumnLayout.lag(r, mid, 25, -1), EPS);
        // Behind the slot the whole distance counts: 4 back and 3 across give 5.
        assertEquals(5.0, ColumnLayout.lag(r, mid, 16, -3), EPS);
    }

    @Test
    void compactionPullsOuterFilesInOnCurvesButNotBelowThirty() {
        ArmyRoute straight = route();
        // With no bend in the window nothing is pulled in, and the factor is 1.
        assertEquals(1.0, ColumnLayout.compaction(straight, 15, 3.6), EPS);
        ArmyRoute bend = new ArmyRoute(1, 0, RouteCost.MARCH,
                List.of(new Pt(0, 0), new Pt(10, 0), new Pt(10, 10)), List.of(20.0),
                List.of(RoadClass.PLAINS.ordinal()), 20, 0, 0, 0);
        // a right-angle turn inside the 4-block window: radius 4/(pi/2)
        double radius = 4.0 / (Math.PI / 2);
        // Radius 4/(pi/2) is about 2.546, so with 1.8 the factor is 0.6 * 2.546 / 1.8, about
        // 0.849.
        assertEquals(0.6 * radius / 1.8, ColumnLayout.compaction(bend, 10, 1.8), 1e-9);
        // With 100 the ratio falls far below 0.3 and is held at that floor; with 0 the factor
        // stays 1.
        assertEquals(0.3, ColumnLayout.compaction(bend, 10, 100), EPS);
        assertEquals(1.0, ColumnLayout.compaction(bend, 10, 0), EPS);
    }
}
