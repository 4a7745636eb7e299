/*
 * Probes TownWallShape through two methods. kind gives an integer code for a world point from a
 * seed and a band thickness, and radius gives the seeded wall distance at an angle around the
 * centre (CX, CZ). The helper at places a point at an angle and distance from that centre, so each
 * case reads the code just inside, within and beyond the band.
 */
package com.syrobex.murimcraft.village.town;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TownWallShapeTest {
    private static final long SEED = 12345L;
    private static final double T = 3.0;
    private static final double CX = 60.0, CZ = 67.0;

    private static int at(double phi, double dist) {
        return TownWallShape.kind(SEED, CX + Math.cos(phi) * dist, CZ + Math.sin(phi) * dist, T);
    }

    @Test
    void awayFromTheGatesAColumnIsWallOnlyInsideTheBand() {
        double phi = Math.PI / 4;
        double r = TownWallShape.radius(SEED, phi);
        // At π/4, half a block short of the radius gives 0, anything from r to r+T gives 1, and
        // past the band gives 0 again; the centre itself is 0.
        assertEquals(0, at(phi, r - 0.5));
        assertEquals(1, at(phi, r + 0.5));
        assertEquals(1, at(phi, r + T - 0.5));
        assertEquals(0, at(phi, r + T + 1.5));
        assertEquals(0, TownWallShape.kind(SEED, CX, CZ + 0.5, T));
    }

    @Test
    void theNorthGateHasAnApproachAGatewayAndPostsBesideIt() {
        // Angle -π/2 points toward -z, since z = CZ + sin(phi) · dist.
        double phi = -Math.PI / 2;
        double r = TownWallShape.radius(SEED, phi);
        // Here the radius is at least 77 blocks.
        assertTrue(r >= 74 + 3 - 1e-9);
        // By the gate the codes change: 4 just inside, 3 in the band, and 0 beyond it and at 40
        // blocks.
        assertEquals(4, at(phi, r - 1.5));
        assertEquals(3, at(phi, r + 0.5));
        assertEquals(0, at(phi, r + T + 0.5));
        assertEquals(0, at(phi, 40));
        // about four and a half blocks to the side of the gateway, in the wall band
        double beside = phi + 0.057;
        double dist = TownWallShape.radius(SEED, beside) + 0.5;
        // The guard confirms the chosen point lies between 3.2 and 5.6 blocks sideways in x, where
        // the code is 2.
        assertTrue(Math.abs(Math.cos(beside) * dist) > 3.2 && Math.abs(Math.cos(beside) * dist) <= 5.6);
        assertEquals(2, at(beside, dist));
        // well clear of the gate the band is plain wall again
        assertEquals(1, at(phi + 0.3, TownWallShape.radius(SEED, phi + 0.3) + 0.5));
    }

    @Test
    void theRadiusKeepsSixBlocksClearOfTheInnerRectangle() {
        for (int i = 0; i < 64; i++) {
            double phi = -Math.PI + i * Math.PI / 32;
            double c = Math.abs(Math.cos(phi)), s = Math.abs(Math.sin(phi));
            // edge is the distance along the ray to a rectangle with half sizes 60.5 by 67.5. An
            // axis whose cosine or sine is near zero sets no limit, so the other axis decides.
            double edge = Math.min(c < 1e-9 ? 1e9 : 60.5 / c, s < 1e-9 ? 1e9 : 67.5 / s);
            // The radius must stay at least six blocks past that edge at all sixty-four evenly
            // spaced angles.
            assertTrue(TownWallShape.radius(SEED, phi) >= edge + 6.0 - 1e-9);
        }
    }
}
