/*
 * Checks the charge math: kind lookup from a wire ordinal, rate clamping, ticks to full, charge
 * level over held ticks, bar delay and the server cap on claimed hold time.
 */
package com.syrobex.murimcraft.combat.charge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ChargeModelTest {

    @Test
    void wireOrdinalOutOfRangeFallsBackToHeavy() {
        assertEquals(ChargeModel.Kind.LEAP, ChargeModel.Kind.of(1));
        assertEquals(ChargeModel.Kind.HEAVY, ChargeModel.Kind.of(-1));
        assertEquals(ChargeModel.Kind.HEAVY, ChargeModel.Kind.of(99));
    }

    @Test
    void rateClampsIntoBoundsAndNanIsBase() {
        assertEquals(1f, ChargeModel.clampRate(Float.NaN));
        assertEquals(0.25f, ChargeModel.clampRate(0f));
        assertEquals(2.5f, ChargeModel.clampRate(9f));
        // Full charge takes 10 / rate ticks, so 10 / 2.5 = 4, and a rate of 0 clamps to 0.25,
        // giving 40.
        assertEquals(4f, ChargeModel.fullTicks(2.5f), 1e-6);
        assertEquals(40f, ChargeModel.fullTicks(0f), 1e-6);
    }

    @Test
    void chargeRisesToFullThenDecaysTowardEightTenthsWithHoldCapped() {
        assertEquals(0f, ChargeModel.charge(0, 1f));
        assertEquals(0.5f, ChargeModel.charge(5, 1f), 1e-6);
        assertEquals(1f, ChargeModel.charge(10, 1f), 1e-6);
        // One tick past full, the charge falls from 1 to 0.9; holding beyond 600 ticks changes
        // nothing.
        assertEquals(0.9f, ChargeModel.charge(11, 1f), 1e-6);
        assertEquals(ChargeModel.charge(600, 1f), ChargeModel.charge(10_000, 1f));
    }

    @Test
    void barTicksSubtractKindDelay() {
        assertEquals(4, ChargeModel.barTicks(ChargeModel.Kind.HEAVY, 10));
        assertEquals(0, ChargeModel.barTicks(ChargeModel.Kind.HEAVY, 3));
        assertEquals(3, ChargeModel.barTicks(ChargeModel.Kind.DASH, 3));
    }

    @Test
    void heldCapsClientClaimByServerClockPlusAllowanceAndMaxTicks() {
        // A claim of 50 is cut to server ticks plus allowance, 10 + 2 = 12; a negative server
        // count counts as 0, and 600 is the ceiling.
        assertEquals(12, ChargeModel.held(50, 10, 2));
        assertEquals(8, ChargeModel.held(8, 10, 2));
        assertEquals(2, ChargeModel.held(50, -100, 2));
        assertEquals(0, ChargeModel.held(-5, 10, 2));
        assertEquals(600, ChargeModel.held(5000, 5000, 0));
    }

    @Test
    void ticksForIsCeilingWithAtLeastOne() {
        assertEquals(10, ChargeModel.ticksFor(1f, 1f));
        assertEquals(4, ChargeModel.ticksFor(1f, 2.5f));
        assertEquals(1, ChargeModel.ticksFor(0f, 1f));
        assertEquals(10, ChargeModel.ticksFor(5f, 1f));
        // A target of 0.35 at rate 1 needs 3.5 ticks, rounded up to 4; targets above 1 count as 1.
        assertEquals(4, ChargeModel.ticksFor(0.35f, 1f));
    }
}
