/*
 * Checks the pure ClaimRules arithmetic. accrue turns ticks into whole owed days, carries the
 * part-day and caps owed at seven. key, Kind.byId and herbCell build and parse claim keys and
 * cells.
 */
package com.syrobex.murimcraft.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrobex.murimcraft.claim.ClaimRules.Accrual;
import com.syrobex.murimcraft.claim.ClaimRules.Kind;
import org.junit.jupiter.api.Test;

class ClaimRulesTest {

    @Test
    void accrueOwesWholeDaysCarriesPartDayAndCapsAtMaxOwed() {
        // 50,000 holds two whole 24,000-tick days, so owed goes from 1 to 3 and the first value
        // moves on by 48,000.
        assertEquals(new Accrual(48_000, 3), ClaimRules.accrue(0, 1, 50_000));
        assertEquals(new Accrual(0, 1), ClaimRules.accrue(0, 1, 23_999));
        assertEquals(new Accrual(100, 2), ClaimRules.accrue(100, 2, 50));
        assertEquals(7, ClaimRules.accrue(0, 0, Long.MAX_VALUE / 2).owed());
        // From 6, two more days would make 8, but the cap holds owed at 7.
        assertEquals(7, ClaimRules.accrue(0, 6, 48_000).owed());
    }

    @Test
    void keyIdRoundTripAndHerbCellFloorsNegatives() {
        assertEquals("herb_valley@minecraft:overworld@-1,2", ClaimRules.key(Kind.HERB_VALLEY, "minecraft:overworld", -1, 2));
        assertEquals(Kind.MINE, Kind.byId("mine"));
        // byId ignores case, and an unknown id throws IllegalArgumentException.
        assertEquals(Kind.HERB_VALLEY, Kind.byId("Herb_Valley"));
        assertThrows(IllegalArgumentException.class, () -> Kind.byId("quarry"));
        // herbCell floors division by 128: 127 gives 0 and 128 gives 1, while -1 gives -1 and -129
        // gives -2.
        assertEquals(0, ClaimRules.herbCell(127));
        assertEquals(1, ClaimRules.herbCell(128));
        assertEquals(-1, ClaimRules.herbCell(-1));
        assertEquals(-2, ClaimRules.herbCell(-129));
    }
}
