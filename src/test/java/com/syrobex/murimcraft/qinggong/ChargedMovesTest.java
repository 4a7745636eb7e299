/*
 * Tests the charged jump and dash numbers. Leap gives charge rate, takeoff speed, forward speed,
 * chain count, exhaustion and qi cost by charge and realm. Dash scales its kick between a tap
 * share and full charge. The static helpers relate launch speed to rise height and decide whether
 * a press is a tap.
 */
package com.syrobex.murimcraft.qinggong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.combat.motion.MotionMath;
import org.junit.jupiter.api.Test;

class ChargedMovesTest {
    private static final ChargedMoves.Leap LEAP = ChargedMoves.Leap.DEFAULT;
    private static final ChargedMoves.Dash DASH = ChargedMoves.Dash.DEFAULT;

    @Test
    void leapTakeoffFlatChainsAndCostsGrowWithChargeAndRealm() {
        assertEquals(2.0f, LEAP.rate(4), 1e-5);
        // With no charge the takeoff is the plain JUMP speed. Full charge gives 0.80 at realm 4
        // and 1.0 at realm 99.
        assertEquals(ChargedMoves.JUMP, LEAP.takeoff(0f, 4), 1e-9);
        assertEquals(0.80, LEAP.takeoff(1f, 4), 1e-6);
        assertEquals(1.0, LEAP.takeoff(1f, 99), 1e-6);
        assertEquals(0.54, LEAP.flat(1f, 4), 1e-6);
        assertEquals(0.0, LEAP.flat(0f, 9), 1e-9);
        // Chains rise with realm: 2 at realm 4 and 5 at realm 40.
        assertEquals(2, LEAP.chains(4));
        assertEquals(5, LEAP.chains(40));
        assertEquals(1.0f, LEAP.exhaustion(2f), 1e-6);
        // At realm 2 a full leap costs no qi, while at realm 12 it costs 0.05.
        assertEquals(0f, LEAP.qi(1f, 2));
        assertEquals(0.05f, LEAP.qi(1f, 12), 1e-6);
    }

    @Test
    void dashStepScalesFromTapShareToTheFullKick() {
        // A tap gives a 0.30 share and full charge gives 1.0. Half charge lies halfway, 0.30 + 0.5
        // × 0.70 = 0.65, and a charge past 1 is clamped.
        assertEquals(0.30, DASH.factor(0f), 1e-6);
        assertEquals(0.65, DASH.factor(0.5f), 1e-6);
        assertEquals(1.0, DASH.factor(3f), 1e-6);
        assertEquals(0.60, DASH.stepKick(true), 1e-6);
        assertEquals(MotionMath.kickFor(1.30, 0.91), DASH.stepKick(false), 1e-6);
        // A rate base of 99 passed to the constructor comes back as 2.5, so the record clamps it.
        assertEquals(2.5f, new ChargedMoves.Dash(99f, 0f, 0.6f, 1.3f, 0.3f, 3, 3f, 16f,
                DASH.chains(), 6, 0.1f, 0.4f, 6).rateBase());
    }

    @Test
    void jumpPhysicsRiseAndInverseAndTap() {
        assertEquals(0.0, ChargedMoves.riseHeight(0));
        // A launch speed of 0.42 rises about 1.2522.
        assertEquals(1.2522, ChargedMoves.riseHeight(0.42), 1e-3);
        // riseSpeed inverts riseHeight: it returns the least speed that reaches 3.0, since any
        // speed just below it falls short.
        double v = ChargedMoves.riseSpeed(3.0);
        assertTrue(ChargedMoves.riseHeight(v) >= 3.0);
        assertTrue(ChargedMoves.riseHeight(v - 1e-6) < 3.0);
        assertEquals(0.0, ChargedMoves.riseSpeed(-1));
        assertEquals(0.0, ChargedMoves.releaseSpeed(2.0, 5.0, 1.0));
        assertEquals(1.0, ChargedMoves.releaseSpeed(50.0, 0.0, 1.0));
        // A press of 0.2 against a span of 1 is a tap, while 0.21 is already a hold.
        assertTrue(ChargedMoves.tap(0.2f, 1f));
        assertFalse(ChargedMoves.tap(0.21f, 1f));
    }
}
