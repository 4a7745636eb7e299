package com.syrobex.murimcraft.forge.ouyezi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OuYeziRulesTest {

    @Test
    void moonGroupsEightDaysFlooringNegatives() {
        assertEquals(1, OuYeziRules.moon(15));
        assertEquals(0, OuYeziRules.moon(7));
        assertEquals(-1, OuYeziRules.moon(-1));
    }

    @Test
    void vintageStaysInItsRangeAndIsStable() {
        OuYeziRules r = OuYeziRules.DEFAULT;
        for (long moon = -20; moon < 20; moon++) {
            int v = r.vintage(-123456789L, moon);
            assertTrue(v >= 6 && v < 14);
            assertEquals(v, r.vintage(-123456789L, moon));
        }
    }

    @Test
    void chanceZeroNeverAppearsAndOneAlwaysDoes() {
        OuYeziRules never = new OuYeziRules(0f, 5, 12, 48, 6, 8, 3, 12);
        OuYeziRules always = new OuYeziRules(1f, 5, 12, 48, 6, 8, 3, 12);
        for (long day = 0; day < 50; day++) {
            assertFalse(never.appears(99L, 3L, day));
            assertTrue(always.appears(99L, 3L, day));
        }
    }
}
