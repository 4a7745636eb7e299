/*
 * Checks ImpactPlan's timing and the Limiter behind its static plan method at fixed millisecond
 * times. A Limiter keeps state across plan calls, so each case that must not share history uses a
 * new one.
 */
package com.syrobex.murimcraft.client.feel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ImpactPlanTest {

    @Test
    void lengthPolarityAndWhiteTail() {
        assertEquals(60, new ImpactPlan(0, 1, false, false).length());
        assertEquals(190, new ImpactPlan(0, 3, true, false).length());
        assertEquals(120, new ImpactPlan(0, 3, true, true).length());
        // Started at 1000 with length 190: over is true before the start and from 1190 on, and
        // white holds from 1150, 40 ms before the end.
        ImpactPlan p = new ImpactPlan(1000, 3, true, false);
        assertEquals(0, p.polarity(1120));
        assertEquals(1, p.polarity(1050));
        assertFalse(p.white(1149));
        assertTrue(p.white(1150));
        assertTrue(p.over(999));
        assertFalse(p.over(1189));
        assertTrue(p.over(1190));
        assertEquals(0, new ImpactPlan(1000, 1, false, false).polarity(1050));
    }

    @Test
    void limiterAllowsThreeFlashesPerSecondAndPlanFallsBackToReduced() {
        ImpactPlan.Limiter l = new ImpactPlan.Limiter();
        assertEquals(new ImpactPlan(0, 2, true, false), ImpactPlan.plan(2, true, false, l, 0));
        // Asked at 10 ms with the second flag false, the plan comes back reduced, with count 1 and
        // the last flag set.
        assertEquals(new ImpactPlan(10, 1, false, true), ImpactPlan.plan(2, false, false, l, 10));
        assertEquals(new ImpactPlan(1000, 2, true, false), ImpactPlan.plan(2, true, false, l, 1000));
        ImpactPlan.Limiter m = new ImpactPlan.Limiter();
        // One earlier plan on this limiter is enough for the next full request to keep count 2 but
        // lose its flag.
        ImpactPlan.plan(1, false, false, m, 0);
        assertEquals(new ImpactPlan(5, 2, false, false), ImpactPlan.plan(2, true, false, m, 5));
        assertEquals(new ImpactPlan(2000, 1, false, true), ImpactPlan.plan(2, true, true, new ImpactPlan.Limiter(), 2000));
    }
}
