/*
 * Tests the register of fixed boxes kept by CityFixed. It persists across calls until forget, so
 * the test clears it before and after.
 */
package com.syrobex.murimcraft.village.city;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CityFixedTest {

    @Test
    void registeredBoxesClaimAndCoverInclusivelyUntilForgotten() {
        CityFixed.forget();
        int before = CityFixed.epoch();
        // Registering a box raises epoch; use(null) is also accepted.
        CityFixed.use(CityFixed.box(100, 50, -100, -50));
        CityFixed.use(null);
        assertTrue(CityFixed.epoch() > before);
        // box(100, 50, -100, -50) spans x -100..100 and z -50..50 with both edges included, so the
        // corners (100, -50) and (-100, 50) count and x 101 does not.
        assertTrue(CityFixed.claims(1L, 100, -50));
        assertTrue(CityFixed.covers(2L, -100, 50));
        assertFalse(CityFixed.covers(2L, 101, 0));
        // After forget the same box no longer claims even the point (0, 0).
        CityFixed.forget();
        assertFalse(CityFixed.claims(1L, 0, 0));
    }
}
