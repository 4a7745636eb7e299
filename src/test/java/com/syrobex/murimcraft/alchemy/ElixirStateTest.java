/*
 * Checks ElixirState's clamping and counters: toxicity, tolerance from tempers, the warning level
 * and saturation ticks.
 */
package com.syrobex.murimcraft.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ElixirStateTest {

    @Test
    void gaugeClampsToleranceRaisesWarningAndTempersKeepCounting() {
        // Toxicity clamps 250 to 100 and turns NaN into 0.
        assertEquals(100f, ElixirState.EMPTY.withToxicity(250f).toxicity());
        assertEquals(0f, ElixirState.EMPTY.withToxicity(Float.NaN).toxicity());
        // Two tempers at 20 give tolerance 25 and raise the warning to 85.
        ElixirState t = ElixirState.EMPTY.tempered(20f).tempered(20f);
        assertEquals(25f, t.tolerance());
        assertEquals(2, t.tempers());
        assertEquals(85f, t.warning());
        // A negative temper count reads back as 0.
        assertEquals(0, new ElixirState(0, 0f, 0f, -3).tempers());
        // ticksLeft counts down to the saturation end: 100 − 60 = 40, and it stays at 0 once the
        // end has passed.
        assertEquals(40, ElixirState.EMPTY.withSaturatedUntil(100).ticksLeft(60));
        assertEquals(0, ElixirState.EMPTY.withSaturatedUntil(100).ticksLeft(160));
    }
}
