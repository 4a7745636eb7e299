/*
 * Unit tests of CirculationMath: gather and settle durations, the share of a settle that remains,
 * presence growth per realm, and the realm rule for sensing. Each is checked against the default
 * rules and against a WIDE rule set.
 */
package com.syrobex.murimcraft.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.cultivation.qi.QiRules;
import java.util.List;
import org.junit.jupiter.api.Test;

class CirculationMathTest {
    private static final QiRules.Circulate R = QiRules.Circulate.DEFAULT;
    // 100 base ticks at every realm, wide bounds, so the factors show.
    private static final QiRules.Circulate WIDE = new QiRules.Circulate(List.of(100, 100), 0.5f,
            1.5f, 2f, 0.5f, 4f, 2f, 3, 7, 30, 0.1f, 0.5f, 1, 1000);

    @Test
    void gatherAppliesEachFactorThenClampsToBounds() {
        // WIDE at realm 1 gives 100 with neutral arguments. A third argument of 0 gives 5, both
        // flags together give 300, a sixth argument of 0 hits the 1000 bound, 3 gives 70, 50 gives
        // 20, and the last flag halves the result to 50. Under the defaults, 4 gives 80 and realm
        // 0 gives 2.
        assertEquals(100, CirculationMath.gatherTicks(WIDE, 1, 1f, false, false, 1f, 0, false));
        assertEquals(5, CirculationMath.gatherTicks(WIDE, 1, 0f, false, false, 1f, 0, false));
        assertEquals(300, CirculationMath.gatherTicks(WIDE, 1, 1f, true, true, 1f, 0, false));
        assertEquals(1000, CirculationMath.gatherTicks(WIDE, 1, 1f, false, false, 0f, 0, false));
        assertEquals(70, CirculationMath.gatherTicks(WIDE, 1, 1f, false, false, 1f, 3, false));
        assertEquals(20, CirculationMath.gatherTicks(WIDE, 1, 1f, false, false, 1f, 50, false));
        assertEquals(50, CirculationMath.gatherTicks(WIDE, 1, 1f, false, false, 1f, 0, true));
        assertEquals(80, CirculationMath.gatherTicks(R, 1, 4f, false, false, 1f, 0, false));
        assertEquals(2, CirculationMath.gatherTicks(R, 0, 1f, false, false, 1f, 0, false));
    }

    @Test
    void settleLengthAndRemainingShare() {
        // Under the defaults, settle lasts 20 ticks for 40 and at least 1 for 0. For a settle
        // starting at 100 with length 20, the share is 1 at 100, 0.5 at 110 and 0 at 200. A length
        // of 0 gives 0.
        assertEquals(20, CirculationMath.settleTicks(R, 40));
        assertEquals(1, CirculationMath.settleTicks(R, 0));
        assertEquals(1f, CirculationMath.settleShare(100, 20, 100));
        assertEquals(0.5f, CirculationMath.settleShare(100, 20, 110));
        assertEquals(0f, CirculationMath.settleShare(100, 20, 200));
        assertEquals(0f, CirculationMath.settleShare(100, 0, 100));
    }

    @Test
    void presenceGrowsPerRealmScaledByStyle() {
        // The values fit a base of 4 at realm 0 plus 2 per realm, times the style: (4 + 3 × 2) ×
        // 1.5 = 15. Realm -2 gives 4 as if it were 0, and a negative style gives 0.
        assertEquals(15f, CirculationMath.presence(WIDE, 3, 1.5f), 1e-6);
        assertEquals(4f, CirculationMath.presence(WIDE, -2, 1f), 1e-6);
        assertEquals(0f, CirculationMath.presence(WIDE, 3, -1f), 1e-6);
    }

    @Test
    void sensingNeedsMinimumRealmAndHideRealmDemandsEquality() {
        // Under the defaults a realm-2 observer senses nothing. Realm 3 senses 4 but not 5, and
        // realm 6 misses 7 while realm 7 senses 7.
        assertFalse(CirculationMath.senses(R, 2, 1));
        assertTrue(CirculationMath.senses(R, 3, 4));
        assertFalse(CirculationMath.senses(R, 3, 5));
        assertFalse(CirculationMath.senses(R, 6, 7));
        assertTrue(CirculationMath.senses(R, 7, 7));
    }
}
