/*
 * Works on the Sickness and HealerMastery records and TreatmentMath.regenerate directly with
 * literal values, with no world or player involved.
 */
package com.syrobex.murimcraft.healer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Sickness readiness, its regeneration in TreatmentMath, and the healer's counters. */
class SicknessTest {

    @Test
    void readyNeedsSickPositiveVitalityAtItsCap() {
        // A sickness is ready only with vitality above zero and equal to its cap: 0 of 0 and 9 of
        // 10 fail, and 10 of 10 passes. withVitality clamps -3 to 0.
        assertFalse(Sickness.NONE.ready());
        assertFalse(new Sickness("cough", 1, 0, 0, 0).ready());
        assertFalse(new Sickness("cough", 1, 9, 10, 0).ready());
        assertTrue(new Sickness("cough", 1, 10, 10, 0).ready());
        assertEquals(0, new Sickness("cough", 1, 5, 10, 0).withVitality(-3).vitality());
    }

    @Test
    void regenerateStepsSickCasesTowardTheCapOnly() {
        // regenerate moves 9 to the cap of 10. It returns the same instance when vitality is
        // already at the cap or when there is no sickness.
        Sickness s = new Sickness("cough", 1, 9, 10, 0);
        assertEquals(10, TreatmentMath.regenerate(s).vitality());
        Sickness full = new Sickness("cough", 1, 10, 10, 0);
        assertSame(full, TreatmentMath.regenerate(full));
        assertSame(Sickness.NONE, TreatmentMath.regenerate(Sickness.NONE));
    }

    @Test
    void healerCountsCuresFailuresAndStudy() {
        // One cure, one failure and one study give the record (2, 1, 1). withMastery clamps -5 to
        // 0.
        HealerMastery m = HealerMastery.EMPTY.cured().failed().studied();
        assertEquals(new HealerMastery(2, 1, 1), m);
        assertEquals(0, m.withMastery(-5).mastery());
    }
}
