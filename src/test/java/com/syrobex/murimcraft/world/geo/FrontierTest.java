/*
 * Checks Frontier's heart and territories for seed 42: the heart's edge radius stays in its band
 * and repeats every full turn, the heart value is positive inside and negative outside, and
 * territory names a realm, a different next realm and a non-negative margin.
 */
package com.syrobex.murimcraft.world.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FrontierTest {
    private static final long SEED = 42L;

    @Test
    void theHeartsEdgeStaysInItsBandAndTheSignTellsInsideFromOutside() {
        double min = Frontier.edgeMin(SEED), max = Frontier.edgeMax(SEED);
        // One block of slack on each side allows for rounding in the band's radii.
        assertTrue(min >= Geography.MAP_RADIUS * Frontier.HEART_MIN - 1 && max <= Geography.MAP_RADIUS * Frontier.HEART_MAX + 1);
        for (int i = 0; i < 16; i++) {
            // Sixteen angles pi/8 apart cover a full turn.
            double a = i * Math.PI / 8;
            double r = Frontier.edgeRadius(SEED, a);
            assertTrue(r >= min - 1e-9 && r <= max + 1e-9);
            // Shifting the angle by a full turn must give the same radius.
            assertEquals(r, Frontier.edgeRadius(SEED, a - 2 * Math.PI), 1e-9);
        }
        assertTrue(Frontier.heart(SEED, 0, 0) > 0);
        assertTrue(Frontier.heart(SEED, Frontier.REACH + 1000, 0) < 0);
        assertTrue(Frontier.inHeart(SEED, Frontier.NEAR, 0));
        // deeper inside reads larger
        assertTrue(Frontier.heart(SEED, 0, 0) > Frontier.heart(SEED, Frontier.NEAR / 2, 0));
    }

    @Test
    void territoryNamesTheNearestRealmAndTheMarginToTheNext() {
        Frontier.Cell c = new Frontier.Cell();
        // Eleven columns, 8000 apart, from -40000 to 40000 along the line z = 3000.
        for (int x = -40_000; x <= 40_000; x += 8000) {
            Frontier.territory(SEED, x, 3000, c);
            assertTrue(c.realm >= 0 && c.realm < 8);
            assertNotEquals(c.realm, c.next);
            assertTrue(c.margin >= 0);
            // The two-argument-less overload must give the same realm as the Cell form.
            assertEquals(c.realm, Frontier.territory(SEED, x, 3000));
        }
    }
}
