/*
 * Tests a MassGovernor by feeding it per-tick millisecond samples. They check that a mean over
 * budget raises its step count one step at a time, up to MAX_STEPS. A long quiet spell takes a
 * step back off, and each step lowers the figure cap and the active radii.
 */
package com.syrobex.murimcraft.war.mass;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MassGovernorTest {

    private static void feed(MassGovernor g, double ms, int ticks) {
        for (int i = 0; i < ticks; i++) g.sample(ms);
    }

    @Test
    void aMeanOverBudgetStepsTheCapDownAndALongQuietSpellStepsItBack() {
        MassGovernor g = new MassGovernor();
        // With 10 ms samples, one sample short of a full WINDOW gives no step yet; OVER_TICKS
        // further samples over budget give exactly one.
        feed(g, 10, MassGovernor.WINDOW - 1);
        assertEquals(0, g.steps());
        feed(g, 10, MassGovernor.OVER_TICKS);
        assertEquals(1, g.steps());
        feed(g, 10, MassGovernor.OVER_TICKS);
        // After two steps a request for 400 figures is capped at 225.
        assertEquals(225, g.cap(400));
        feed(g, 10, MassGovernor.OVER_TICKS * 20);
        // Twenty more over-budget spells only reach MAX_STEPS, so the step count stops climbing
        // there.
        assertEquals(MassGovernor.MAX_STEPS, g.steps());
        // the window must drain below half budget before the quiet count starts
        feed(g, 0, MassGovernor.WINDOW + MassGovernor.UNDER_TICKS);
        assertEquals(MassGovernor.MAX_STEPS - 1, g.steps());
        g.reset();
        assertEquals(0, g.steps());
        assertEquals(0.0, g.mean());
    }

    @Test
    void capNeverRisesAboveTheRequestNorFallsBelowTheFloorAndTheRadiusShrinks() {
        MassGovernor g = new MassGovernor();
        assertEquals(400, g.cap(400));
        assertEquals(24.0, g.activeNear());
        // 699 samples at 10 ms give six steps, which cap 400 at 71. The cap is floored at FLOOR
        // for 100 but never raised above a request of 30.
        feed(g, 10, 99 + 100 * 6);
        assertEquals(6, g.steps());
        assertEquals(71, g.cap(400));
        assertEquals(MassGovernor.FLOOR, g.cap(100));
        assertEquals(30, g.cap(30));
        assertEquals(8.0, g.activeNear());
        assertEquals(16.0, g.activeFar());
    }
}
