/*
 * Checks VassalMath's arithmetic against one VassalRules value. It covers the power of a holding
 * list, the day's loyalty change with its causes, loyalty clamping, status flips at their bars,
 * tribute in thousandths, and whether suppression applies. Each test feeds fixed numbers and
 * compares exact results, so the values in R set every expectation.
 */
package com.syrobex.murimcraft.realm.vassal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.realm.HoldingTier;
import com.syrobex.murimcraft.realm.vassal.VassalRules.Rate;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class VassalMathTest {
    /**
     * Only TOWN has a tier value, 100, so any other tier adds nothing to power.
     */
    private static final VassalRules R = new VassalRules(1024, 60, 25, 50, 45, 3.0, 2, 1.5, 4, 5, 8,
            160, 1.0, 3, 20, Map.of(HoldingTier.TOWN, 100), Map.of(), List.of());

    @Test
    void powerSumsTiersAndNonNegativeMen() {
        // CITY has no entry and counts 0, and the negative counts -10 and -5 are dropped rather
        // than subtracted.
        assertEquals(100 + 0 + 30 + 5, VassalMath.power(List.of(HoldingTier.TOWN, HoldingTier.CITY),
                List.of(30, -10), List.of(5, -5), R));
    }

    @Test
    void dayStacksAweOrWeaknessTributeUnpaidProtectionAndWarLosses() {
        // At 300 against 100, a ratio of 3 meets the rules' 3.0 and yields a gain of 2.
        VassalMath.Day awe = VassalMath.day(300, 100, Rate.NORMAL, false, false, 0, R);
        assertEquals(2, awe.delta());
        assertEquals("overlord strong", awe.why());
        assertEquals(0, VassalMath.day(200, 100, Rate.NORMAL, false, false, 0, R).delta());
        assertEquals("steady", VassalMath.day(200, 100, Rate.NORMAL, false, false, 0, R).why());
        VassalMath.Day bad = VassalMath.day(100, 100, Rate.HEAVY, false, true, 2, R);
        // Weak overlord -4, heavy tribute -3, unpaid protection -5, and 8 for each of the 2 lost
        // holdings (-16) add up to -28.
        assertEquals(-4 - 3 - 5 - 16, bad.delta());
        assertEquals(List.of("overlord weak", "heavy tribute", "protection unpaid", "2 holdings lost in war"), bad.causes());
        // With the fourth argument true, heavy tribute costs nothing here, just as tributeMilli
        // gives 0 for the same flag below.
        assertEquals(2 + 0, VassalMath.day(300, 0, Rate.HEAVY, true, false, 0, R).delta());
        assertEquals(List.of("light tribute eases them"), VassalMath.day(200, 100, Rate.LIGHT, false, false, 0, R).causes());
    }

    @Test
    void loyaltyClampsAndStatusFlipsOnlyPastItsBar() {
        assertEquals(100, VassalMath.apply(97, 8));
        assertEquals(0, VassalMath.apply(3, -16));
        // With false, status flips below 25 but not at 25; with true, it flips only at 50 or more.
        assertEquals(VassalMath.Change.ROSE, VassalMath.status(false, 24, R));
        assertEquals(VassalMath.Change.NONE, VassalMath.status(false, 25, R));
        assertEquals(VassalMath.Change.NONE, VassalMath.status(true, 49, R));
        assertEquals(VassalMath.Change.SUBMITTED, VassalMath.status(true, 50, R));
    }

    @Test
    void tributeAndSuppression() {
        // 12 at the light rate gives 6000 thousandths, that is 6.
        assertEquals(6000, VassalMath.tributeMilli(12, Rate.LIGHT, false, R));
        assertEquals(0, VassalMath.tributeMilli(12, Rate.HEAVY, true, R));
        // The cases show suppression needs the first number to reach the third and the second to
        // stay at or under 160; with both first and third at 0 it fails.
        assertTrue(VassalMath.suppresses(100, 160, 100, R));
        assertFalse(VassalMath.suppresses(99, 10, 100, R));
        assertFalse(VassalMath.suppresses(500, 161, 100, R));
        assertFalse(VassalMath.suppresses(0, 10, 0, R));
    }
}
