/*
 * Pins the HUD's pure arithmetic with fixed inputs: an age shown in years and sixty-year gapja
 * cycles, the alpha curve of the swap flash over its duration, and the mapping of a mouse offset
 * to a radial sector counted clockwise from straight up.
 */
package com.syrobex.murimcraft.client.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HudMathTest {

    @Test
    void yearsShowOneFlooredDecimalBelowTenThenGapjaCycles() {
        // Below ten, 9.97 is floored to 9.9, not rounded up to 10.0, and a negative age is clamped
        // to 0.0.
        assertEquals("9.9 yrs", HudMath.years(9.97f, 60));
        assertEquals("0.0 yrs", HudMath.years(-3f, 60));
        // From ten up to the cycle length, whole years are shown. 197 with a cycle of 60 is 3
        // cycles and 17 years, and an exact multiple such as 120 drops the year part.
        assertEquals("59 yrs", HudMath.years(59.9f, 60));
        assertEquals("3 gapja 17 yrs", HudMath.years(197f, 60));
        assertEquals("2 gapja", HudMath.years(120f, 60));
        assertEquals("12 gapja", HudMath.years(12f, 0));
    }

    @Test
    void swapFlashFadesInHoldsAndFadesOut() {
        // Over 1000 ms the flash is 0 before the start, half at 60 and full at 550. It is half
        // again at 775 while fading out and 0 at the end.
        assertEquals(0f, HudMath.swapAlpha(-1, 1000));
        assertEquals(0.5f, HudMath.swapAlpha(60, 1000));
        assertEquals(1f, HudMath.swapAlpha(550, 1000));
        assertEquals(0.5f, HudMath.swapAlpha(775, 1000), 1e-6);
        assertEquals(0f, HudMath.swapAlpha(1000, 1000));
    }

    @Test
    void sectorCentredAtUpCountingClockwiseWithDeadZone() {
        // An offset of (1, 1) lies inside the dead zone of 5, and a count of 0 sectors yields no
        // sector, so both give -1.
        assertEquals(-1, HudMath.sector(1, 1, 4, 5));
        assertEquals(-1, HudMath.sector(100, 0, 0, 5));
        // Screen y grows downward, so (0, -100) is straight up and lands in sector 0. The others
        // follow clockwise: right 1, down 2, left 3.
        assertEquals(0, HudMath.sector(0, -100, 4, 5));
        assertEquals(1, HudMath.sector(100, 0, 4, 5));
        assertEquals(2, HudMath.sector(0, 100, 4, 5));
        assertEquals(3, HudMath.sector(-100, 0, 4, 5));
        // With 4 sectors the border lies 45 degrees from up: 46 degrees falls in sector 1 and 44
        // stays in sector 0.
        double r = Math.toRadians(46);
        assertEquals(1, HudMath.sector(Math.sin(r) * 100, -Math.cos(r) * 100, 4, 5));
        assertEquals(0, HudMath.sector(Math.sin(Math.toRadians(44)) * 100, -Math.cos(Math.toRadians(44)) * 100, 4, 5));
    }
}
