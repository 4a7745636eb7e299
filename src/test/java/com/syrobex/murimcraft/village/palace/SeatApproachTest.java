/*
 * Checks SeatApproach, a hull around a point. It answers whether a point lies inside (with an
 * extra margin) and whether a segment crosses it, and it routes paths around it by way of its
 * corners. HULL is built from the 100 and 110 given to around, while of derives a hull, port and
 * corner box from a PalaceLayout.Plan.
 */
package com.syrobex.murimcraft.village.palace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SeatApproachTest {
    private static final SeatApproach HULL = SeatApproach.around(0, 0, 100, 0, 110);

    @Test
    void insideAndCrossingReadTheHullsEdgesAndIgnoreGrazes() {
        // Along z the inside test flips between 99 and 101, and a margin of 2 pulls 101 back
        // inside.
        assertTrue(HULL.inside(0, 99, 0));
        assertFalse(HULL.inside(0, 101, 0));
        assertTrue(HULL.inside(0, 101, 2));
        // A segment through the centre crosses, one 150 out misses, and one running along the edge
        // line only grazes and does not count.
        assertTrue(HULL.crosses(-300, 0, 300, 0));
        assertFalse(HULL.crosses(-300, 150, 300, 150));
        // along the edge line facing +z (z = 100) only touches the hull
        assertFalse(HULL.crosses(-10, 100, 10, 100));
        assertTrue(HULL.crosses(0, 0, 0, 500));
    }

    @Test
    void aPathThroughTheHullDetoursOverItsPushedOutCorners() {
        int[] from = {-300, 0}, to = {300, 0};
        // The detour list starts and ends with the very arrays passed in, and no leg of it crosses
        // the hull.
        List<int[]> path = HULL.route(from, to, 8);
        assertTrue(path.size() > 2);
        assertSame(from, path.getFirst());
        assertSame(to, path.getLast());
        double length = 0;
        for (int i = 1; i < path.size(); i++) {
            int[] a = path.get(i - 1), b = path.get(i);
            assertFalse(HULL.crosses(a[0], a[1], b[0], b[1]));
            length += Math.hypot(b[0] - a[0], b[1] - a[1]);
        }
        // The detour must be longer than the straight 600 but shorter than 600 plus twice 110.
        assertTrue(length > 600 && length < 600 + 2 * 110);
        int[] a = {-300, 200}, b = {300, 200};
        // A segment that is already clear of the hull comes back as just its two ends.
        assertEquals(2, HULL.route(a, b, 8).size());
        // corners all outside the allowed box: the straight way is given back
        List<int[]> boxed = HULL.route(from, to, 8, new int[]{-1000, -50, 1000, 50});
        assertEquals(2, boxed.size());
        assertArrayEquals(new int[]{-300, 0}, boxed.getFirst());
    }

    @Test
    void aPlansHullFacesItsPortWithAFlatEdgeAndBoxesItsCorners() {
        // The plan is centred at (1000, 2000). The port lies PORT blocks along +z from the centre
        // and is outside the hull, while a point RADIUS - 1 along the same axis is inside.
        PalaceLayout.Plan plan = new PalaceLayout.Plan(1000, 2000, 0, 100, 50, new int[0]);
        SeatApproach s = SeatApproach.of(plan);
        assertEquals(1000, s.portX());
        assertEquals(2000 + SeatApproach.PORT, s.portZ());
        assertFalse(s.inside(s.portX(), s.portZ(), 0));
        assertTrue(s.inside(1000, 2000 + SeatApproach.RADIUS - 1, 0));
        int[] box = s.box();
        // flat edges face the axes, so the box runs out to the inner radius
        assertArrayEquals(new int[]{1000 - SeatApproach.RADIUS, 2000 - SeatApproach.RADIUS,
                1000 + SeatApproach.RADIUS, 2000 + SeatApproach.RADIUS}, box);
    }
}
