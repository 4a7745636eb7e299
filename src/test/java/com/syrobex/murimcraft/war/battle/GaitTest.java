/*
 * Checks how a speed maps to a gait index from 0 to 3 at the STAND, RUN_FROM and SPRINT_FROM
 * thresholds, the clamp on stride length, and the speed factor per unit type.
 */
package com.syrobex.murimcraft.war.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrobex.murimcraft.war.UnitType;

import org.junit.jupiter.api.Test;

class GaitTest {

    @Test
    void gaitSwitchesAtTheThresholdsAndStrideIsClamped() {
        // A speed of 0.019 falls below STAND, while STAND, RUN_FROM and SPRINT_FROM each begin
        // their own gait.
        assertEquals(0, Gait.of(0.019));
        assertEquals(1, Gait.of(Gait.STAND));
        assertEquals(1, Gait.of(Gait.RUN_FROM - 1e-6));
        assertEquals(2, Gait.of(Gait.RUN_FROM));
        assertEquals(3, Gait.of(Gait.SPRINT_FROM));
        assertEquals(0.75, Gait.stride(Gait.WALK), 1e-9);
        // Stride is clamped to 0.6 at the low end and 1.5 at the high end.
        assertEquals(0.6, Gait.stride(0), 1e-9);
        assertEquals(1.5, Gait.stride(1), 1e-9);
        assertEquals(0.8, Gait.factor(UnitType.SIEGE.ordinal()));
        assertEquals(1.15, Gait.factor(UnitType.CAVALRY.ordinal()));
        assertEquals(1.0, Gait.factor(UnitType.ARCHERS.ordinal()));
    }
}
