/*
 * Checks Poly, a polyline over x and z arrays: its length, distance to a point, distance along to
 * the nearest point, the point at a distance, the source index of each point, and the bucketed
 * lookup of nearby segments.
 */
package com.syrobex.murimcraft.world.geo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PolyTest {

    private static Poly ell() {
        // An L shape from (0,0) east to (10,0) then north to (10,10), 20 long.
        return new Poly(new double[]{0, 10, 10}, new double[]{0, 0, 10});
    }

    @Test
    void distanceAlongAndAtWalkTheSegments() {
        Poly p = ell();
        assertEquals(20, p.length(), 1e-9);
        assertEquals(3, p.distance(5, 3), 1e-9);
        // (-3, 4) lies before the start, so the distance is to (0,0), which is 5.
        assertEquals(5, p.distance(-3, 4), 1e-9);
        assertEquals(5, p.along(5, 3), 1e-9);
        // (13, 5) lies nearest the second leg at 5 along it, so 10 plus 5 gives 15.
        assertEquals(15, p.along(13, 5), 1e-9);
        assertEquals(0, p.along(-5, -5), 1e-9);
        assertArrayEquals(new double[]{10, 5}, p.at(15), 1e-9);
        // Distances past either end clamp to the endpoints.
        assertArrayEquals(new double[]{10, 10}, p.at(99), 1e-9);
        assertArrayEquals(new double[]{0, 0}, p.at(-4), 1e-9);
        assertEquals(7, p.source(7));
        // Without a source array the index is returned as it is; with {4, 4, 5}, index 1 maps to
        // 4.
        assertEquals(4, new Poly(p.x, p.z, new int[]{4, 4, 5}).source(1));
    }

    @Test
    void longPolylinesListOnlyTheSegmentsNearTheQuerysBucket() {
        // 100 points 100 apart on the x axis give 99 segments.
        int n = 100;
        double[] x = new double[n], z = new double[n];
        for (int i = 0; i < n; i++) x[i] = i * 100;
        Poly p = new Poly(x, z);
        int[] near = p.near(50, 10);
        assertTrue(near.length > 0 && near.length < n - 1);
        // Each listed segment must touch the window from -256 to 768 on x.
        for (int s : near) assertTrue(x[s] <= 512 + 256 && x[s + 1] >= -256);
        assertEquals(0, p.near(5000, 5000).length);
        // A two-segment polyline lists both segments even for a far-off query.
        assertEquals(2, ell().near(1e6, 1e6).length);
    }
}
