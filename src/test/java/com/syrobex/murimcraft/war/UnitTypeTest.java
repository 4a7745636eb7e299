/*
 * Checks the unit-type matchup table and quality scaling: mirror matchups are exactly even, siege
 * is weaker than every other type, elites beat every other type, and realm quality grows linearly
 * from 1.0.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UnitTypeTest {

    @Test
    void matchupsFollowTheRockPaperScissorsOfTheLine() {
        // Infantry and archers each score above 1 against the other, so this pair is not a strict
        // cycle.
        assertTrue(UnitType.matchup(UnitType.INFANTRY, UnitType.ARCHERS) > 1);
        assertTrue(UnitType.matchup(UnitType.ARCHERS, UnitType.INFANTRY) > 1);
        // Cavalry beats archers whichever side of the lookup it stands on.
        assertTrue(UnitType.matchup(UnitType.ARCHERS, UnitType.CAVALRY) < 1);
        assertTrue(UnitType.matchup(UnitType.CAVALRY, UnitType.ARCHERS) > 1);
        for (UnitType t : UnitType.values()) {
            if (t != UnitType.SIEGE) assertTrue(UnitType.matchup(UnitType.SIEGE, t) < 1);
            if (t != UnitType.ELITES) {
                assertTrue(UnitType.matchup(UnitType.ELITES, t) > 1);
                assertTrue(UnitType.matchup(t, UnitType.ELITES) < 1);
            }
            assertEquals(1.0, UnitType.matchup(t, t));
        }
    }

    @Test
    void qualityRisesTwelvePercentPerRealmAndIdsAreLowerCaseNames() {
        // Realm 4 gives 1 + 4 × 0.12 = 1.48, and a negative realm is held at 1.0.
        assertEquals(1.48, UnitType.quality(4), 1e-9);
        assertEquals(1.0, UnitType.quality(-3), 1e-9);
        // byId matches the lower-case id exactly, so upper case finds nothing.
        assertEquals(UnitType.SIEGE, UnitType.byId("siege"));
        assertNull(UnitType.byId("SIEGE"));
        assertEquals(40.0, UnitType.ELITES.recruitCost(), 1e-9);
    }
}
