/*
 * Tests the polyline route built from integer points. Consecutive repeats are dropped, and length
 * sums the legs. at and heading walk a distance along the legs, clamped at both ends, and project
 * maps a point to its distance along the route. An empty route acts as the origin with zero
 * heading.
 */
package com.syrobex.murimcraft.offscreen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class RouteTest {

    private static Route ell() {
        // The repeated first point collapses, leaving legs from (0,0) to (10,0) and from (10,0) to
        // (10,10), 20 long in all.
        return Route.of(List.of(new int[]{0, 0}, new int[]{0, 0}, new int[]{10, 0}, new int[]{10, 10}));
    }

    @Test
    void repeatsAreDroppedAndAnEmptyRouteIsTheOrigin() {
        assertEquals(3, ell().points().size());
        assertEquals(20, ell().length(), 1e-9);
        Route empty = Route.of(List.of());
        assertEquals(0, empty.length(), 1e-9);
        assertArrayEquals(new int[]{0, 0}, empty.at(5));
        assertArrayEquals(new double[]{0, 0}, empty.heading(1), 1e-9);
        assertEquals(5, Route.straight(0, 0, 1, 0, 5).length(), 1e-9);
    }

    @Test
    void atHeadingAndProjectWalkTheLegs() {
        Route r = ell();
        // 3.4 along the first leg lands on (3,0). 15 is 5 into the second leg, which gives (10,5).
        assertArrayEquals(new int[]{3, 0}, r.at(3.4));
        assertArrayEquals(new int[]{10, 5}, r.at(15));
        assertArrayEquals(new int[]{0, 0}, r.at(-2));
        assertArrayEquals(new int[]{10, 10}, r.at(99));
        assertArrayEquals(new double[]{1, 0}, r.heading(5), 1e-9);
        assertArrayEquals(new double[]{0, 1}, r.heading(15), 1e-9);
        // (13,5) is nearest (10,5) on the second leg, 15 along. (4,-7) projects to (4,0), 4 along.
        // (12,-2) is nearest the corner, 10 along.
        assertEquals(15, r.project(13, 5), 1e-9);
        assertEquals(4, r.project(4, -7), 1e-9);
        assertEquals(10, r.project(12, -2), 1e-9);
        // the returned point is a copy
        r.at(0)[0] = 99;
        assertArrayEquals(new int[]{0, 0}, r.at(0));
    }
}
