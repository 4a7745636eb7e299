/*
 * Checks the guard formulas: the parry window and its freshness test, the latency allowance, the
 * parry check, guard reduction and stability, guard breaking, technique share by realm layer, and
 * the overwhelming, outclassed and facing tests.
 */
package com.syrobex.murimcraft.combat.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GuardMathTest {

    @Test
    void parryWindowClampsAndFreshIsStrict() {
        // The window is the two values summed, capped at 10 and floored at 0.
        assertEquals(10, GuardMath.parryWindow(6, 6));
        assertEquals(0, GuardMath.parryWindow(2, -5));
        assertEquals(7, GuardMath.parryWindow(4, 3));
        // A guard is fresh only once the first value passes the second plus the third, so 111 >
        // 110 qualifies.
        assertFalse(GuardMath.fresh(110, 100, 10));
        assertTrue(GuardMath.fresh(111, 100, 10));
    }

    @Test
    void allowanceIsOneTickPerStartedFiftyMsCapped() {
        assertEquals(0, GuardMath.allowance(0, 5));
        assertEquals(0, GuardMath.allowance(100, 0));
        assertEquals(1, GuardMath.allowance(50, 5));
        assertEquals(2, GuardMath.allowance(51, 5));
        // 120 ms starts a third 50 ms step, giving 3 ticks; the cap of 5 stops 1000 ms.
        assertEquals(3, GuardMath.allowance(120, 5));
        assertEquals(5, GuardMath.allowance(1000, 5));
    }

    @Test
    void parryNeedsFreshGuardInsideInclusiveWindow() {
        assertTrue(GuardMath.parry(0, 5, true, 2));
        // A window of 5 plus an allowance of 2 admits 7 but not 8; a negative allowance counts as
        // 0.
        assertTrue(GuardMath.parry(7, 5, true, 2));
        assertFalse(GuardMath.parry(8, 5, true, 2));
        assertFalse(GuardMath.parry(-1, 5, true, 2));
        assertFalse(GuardMath.parry(3, 5, false, 2));
        assertTrue(GuardMath.parry(5, 5, true, -3));
        assertFalse(GuardMath.parry(6, 5, true, -3));
    }

    @Test
    void reductionIsCappedStabilityIsNotAndTieBreaks() {
        // 0.2 + 0.1 + 2 × 0.1 = 0.5; the second case reaches 1.3 and is capped at 0.8, and
        // negative layers add nothing.
        assertEquals(0.5f, GuardMath.reduction(0.2f, 0.1f, 2, 0.1f, 0.8f), 1e-6);
        assertEquals(0.8f, GuardMath.reduction(0.5f, 0.3f, 5, 0.1f, 0.8f), 1e-6);
        assertEquals(0.2f, GuardMath.reduction(0.2f, 0f, -4, 0.1f, 0.8f), 1e-6);
        // Stability uses the same sum, 2 + 1 + 4 × 0.5 = 5, with no cap.
        assertEquals(5f, GuardMath.stability(2f, 1f, 4, 0.5f), 1e-6);
        assertEquals(6f, GuardMath.breakPower(3f, 10f, 1f), 1e-6);
        assertEquals(3f, GuardMath.breakPower(3f, -10f, 1f), 1e-6);
        // Power equal to stability still breaks the guard.
        assertTrue(GuardMath.breaks(5f, 5f));
        assertFalse(GuardMath.breaks(4.9f, 5f));
    }

    @Test
    void techniqueShareByRealmLayer() {
        assertEquals(0f, GuardMath.techniqueShare(2, 0.3f, 0.6f));
        assertEquals(0.3f, GuardMath.techniqueShare(3, 0.3f, 0.6f));
        assertEquals(0.3f, GuardMath.techniqueShare(5, 0.3f, 0.6f));
        assertEquals(0.6f, GuardMath.techniqueShare(6, 0.3f, 0.6f));
    }

    @Test
    void overwhelmingOutclassedAndInFront() {
        assertTrue(GuardMath.overwhelming(51f, 100f, 0.5f));
        assertFalse(GuardMath.overwhelming(50f, 100f, 0.5f));
        assertFalse(GuardMath.overwhelming(10f, 0f, 0.5f));
        assertTrue(GuardMath.outclassed(6, 4, 2));
        assertFalse(GuardMath.outclassed(5, 4, 2));
        assertFalse(GuardMath.outclassed(9, 0, 0));
        assertTrue(GuardMath.inFront(Math.toRadians(59), 60f));
        assertFalse(GuardMath.inFront(Math.toRadians(61), 60f));
    }
}
