/*
 * Checks how a replaceable static scaler filters amounts admitted to the budget: non-positive
 * amounts admit nothing, a cue passes whole, others are scaled and floored at 0.
 */
package com.syrobex.murimcraft.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MeridianBudgetTest {

    @Test
    void nonPositiveAdmitsNothingCueArrivesWholeOthersScaledAndNeverNegative() {
        try {
            MeridianBudget.scaler(r -> r / 2);
            assertEquals(0, MeridianBudget.admit(0, true));
            assertEquals(0, MeridianBudget.admit(-5, false));
            assertEquals(10, MeridianBudget.admit(10, true));
            assertEquals(5, MeridianBudget.admit(10, false));
            MeridianBudget.scaler(r -> -r);
            assertEquals(0, MeridianBudget.admit(10, false));
            MeridianBudget.scaler(null);
            assertEquals(10, MeridianBudget.admit(10, false));
        } finally {
            // The scaler is static, so it is reset here even when an assertion fails, which keeps
            // other tests unscaled.
            MeridianBudget.scaler(null);
        }
    }
}
