/*
 * Feeds StarMatcher point sets drawn from the dipper and checks what best reports: whether all
 * stars matched, whether all are lit, the scale found, and null when nothing fits. Its last
 * argument is a lit test per star index, which lets one star be left dark.
 */
package com.syrobex.murimcraft.forge.convergence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class StarMatcherTest {

    /**
     * Shifts each integer dipper point by (ox, oz) and stores it as a double pair.
     */
    private static List<double[]> stars(int scale, int quarter, boolean mirror, double ox, double oz) {
        List<double[]> out = new ArrayList<>();
        for (int[] p : ConvergenceRules.dipper(scale, quarter, mirror)) out.add(new double[] {p[0] + ox, p[1] + oz});
        return out;
    }

    @Test
    void findsTheDipperTurnedMirroredAndScaled() {
        // The pattern is turned a quarter, mirrored, scaled by 3 and moved far from the origin,
        // yet it is still found at scale 3.
        StarMatcher.Match m = StarMatcher.best(stars(3, 1, true, 100, -40), 1, 10, i -> true);
        assertTrue(m.full());
        assertTrue(m.lit());
        assertEquals(3.0, m.scale(), 1e-6);
        // With only star 4 unlit, pool()[unlit()] must lead back to index 4.
        StarMatcher.Match dark = StarMatcher.best(stars(3, 0, false, 0, 0), 1, 10, i -> i != 4);
        assertTrue(dark.full());
        assertFalse(dark.lit());
        assertEquals(4, dark.pool()[dark.unlit()]);
    }

    @Test
    void missingStarOrScaleOutOfRangeFallsShort() {
        List<double[]> six = stars(3, 0, false, 0, 0);
        six.remove(3);
        StarMatcher.Match m = StarMatcher.best(six, 1, 10, i -> true);
        assertEquals(6, m.stars());
        assertFalse(m.lit());
        // With 5 as the lower argument, the scale-3 dipper falls outside the range and gives null.
        // A single star also gives null.
        assertNull(StarMatcher.best(stars(3, 0, false, 0, 0), 5, 10, i -> true));
        assertNull(StarMatcher.best(List.of(new double[] {0, 0}), 1, 10, i -> true));
        // The tolerance grows with scale, from 1.5 at 1 to 5.5 at 10.
        assertEquals(1.5, StarMatcher.tolerance(1), 1e-9);
        assertEquals(5.5, StarMatcher.tolerance(10), 1e-9);
    }
}
