/*
 * Builds one rule by hand and reads it at listed levels, at levels past the lists and at levels of
 * zero or below.
 */
package com.syrobex.murimcraft.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The building ladder of the realm rules: days, costs and the lowest tier per level. */
class RealmRulesTest {

    @Test
    void listedLevelsReadTheirEntriesAndOthersFallBack() {
        // Days are listed for levels 1 and 2, a cost only for level 2, and a lowest tier only for
        // level 1.
        RealmRules.Building b = new RealmRules.Building(100, 3, 0.5, List.of(4, 7), List.of(250L),
                List.of(HoldingTier.VILLAGE));
        assertEquals(4, b.days(1));
        assertEquals(7, b.days(2));
        assertEquals(6, b.days(3));
        // Level 0 takes no days, yet its cost reads as the base 100.
        assertEquals(0, b.days(0));
        assertEquals(100, b.cost(1));
        assertEquals(100, b.cost(0));
        // Past the single listed cost the price doubles per level here: 250, 500, 1000.
        assertEquals(250, b.cost(2));
        assertEquals(500, b.cost(3));
        assertEquals(1000, b.cost(4));
        assertEquals(HoldingTier.VILLAGE, b.minTier(1));
        assertEquals(HoldingTier.VILLAGE, b.minTier(2));
        // Past the listed tier the lowest tier climbs with level and reaches PALACE by level 40.
        assertEquals(HoldingTier.TOWN, b.minTier(3));
        assertEquals(HoldingTier.PALACE, b.minTier(40));
        // With every list empty, a negative level reads as OUTPOST.
        assertEquals(HoldingTier.OUTPOST, new RealmRules.Building(1, 1, 0, List.of(), List.of(), List.of()).minTier(-2));
    }
}
