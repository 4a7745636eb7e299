/*
 * Checks the movement formulas: momentum from closing speed, the distance a kick coasts and the
 * kick a distance needs, food-based impulse and strain, a body factor and sustained dash distance.
 */
package com.syrobex.murimcraft.combat.motion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MotionMathTest {

    @Test
    void momentumClampsClosingAndIgnoresNegatives() {
        // Doubling the third value from 10 to 20 lifts momentum only from 1.5 to 1.75, so the
        // closing bonus is clamped.
        assertEquals(1.75f, MotionMath.momentum(1f, 0.5f, 20f), 1e-6);
        assertEquals(1.5f, MotionMath.momentum(1f, 0.5f, 10f), 1e-6);
        assertEquals(1f, MotionMath.momentum(-1f, 0.5f, 10f), 1e-6);
        assertEquals(1f, MotionMath.momentum(1f, 1f, -10f), 1e-6);
    }

    @Test
    void kickDistanceAndKickForAreInversesUntilTheDashCap() {
        // A kick coasts kick / (1 - keep): with AIR_KEEP at 0.91 that is 0.5 / 0.09, while a keep
        // of 1 gives 0 instead of an endless sum.
        assertEquals(0.5 / 0.09, MotionMath.kickDistance(0.5, MotionMath.AIR_KEEP), 1e-9);
        assertEquals(0.0, MotionMath.kickDistance(0.5, 1.0));
        assertEquals(0.0, MotionMath.kickDistance(-1, 0.5));
        assertEquals(3 * (1 - MotionMath.GROUND_KEEP), MotionMath.kickFor(3, MotionMath.GROUND_KEEP), 1e-9);
        assertEquals(MotionMath.MAX_DASH_STEP, MotionMath.kickFor(100, MotionMath.GROUND_KEEP));
        assertEquals(0.0, MotionMath.kickFor(3, 0.0));
    }

    @Test
    void foodTiersScaleImpulseAndStrainInStep() {
        assertEquals(1.0, MotionMath.foodImpulse(7));
        assertEquals(0.6, MotionMath.foodImpulse(3));
        assertEquals(0.3, MotionMath.foodImpulse(2));
        assertEquals(1f, MotionMath.foodStrain(20));
        assertEquals(2f, MotionMath.foodStrain(6));
        assertEquals(3f, MotionMath.foodStrain(0));
    }

    @Test
    void bodyAndSustainedDistance() {
        assertEquals(1.23f, MotionMath.body(5, 4), 1e-6);
        assertEquals(1f, MotionMath.body(-5, -4), 1e-6);
        double kick = 0.5 / (1 - MotionMath.GROUND_KEEP);
        // Three ticks add 1.0 on top of the coast of one kick, and zero ticks leave only the
        // coast.
        assertEquals(1.0 + kick, MotionMath.sustainedDistance(0.5, 3, MotionMath.GROUND_KEEP), 1e-9);
        assertEquals(kick, MotionMath.sustainedDistance(0.5, 0, MotionMath.GROUND_KEEP), 1e-9);
        assertEquals(0.0, MotionMath.sustainedDistance(0, 3, MotionMath.GROUND_KEEP));
    }
}
