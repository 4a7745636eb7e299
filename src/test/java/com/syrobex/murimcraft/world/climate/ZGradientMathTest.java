/*
 * Checks ZGradientMath: a tilt linear in z that stops at its scale, and a round weight that is
 * full inside the rise radius and fades by cosine to zero at the fade radius.
 */
package com.syrobex.murimcraft.world.climate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ZGradientMathTest {

    @Test
    void tiltIsLinearInZAndSaturatesAtTheScale() {
        // 250 of a 1000 scale times 0.5 gives 0.125; beyond the scale the value holds at plus or
        // minus 0.5.
        assertEquals(0.125, ZGradientMath.value(250, 1000, 0.5), 1e-12);
        assertEquals(0.5, ZGradientMath.value(5000, 1000, 0.5), 1e-12);
        assertEquals(-0.5, ZGradientMath.value(-5000, 1000, 0.5), 1e-12);
    }

    @Test
    void domeWeightIsFullInsideRiseAndCosineFadesToZeroAtFade() {
        assertEquals(1, ZGradientMath.radialWeight(3, 4, 5, 15), 1e-12);
        // Distance 10 lies halfway between rise 5 and fade 15, where the cosine fade gives 0.5;
        // the point at (3, 4) is distance 5, still full.
        assertEquals(0.5, ZGradientMath.radialWeight(0, 10, 5, 15), 1e-12);
        assertEquals(0, ZGradientMath.radialWeight(15, 0, 5, 15), 1e-12);
    }
}
