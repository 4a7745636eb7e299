/*
 * Exercises the greenhouse site finder against synthetic terrain, given as a lookup from x and z
 * to a column's height and dryness. On flat dry ground the plan must be centred on the requested
 * site in all four rotations. Single altered cells probe the limits. Footprint cells may stand up
 * to five above or eight below a floor of 80 and must be dry, the approach in front must be dry,
 * and the arrival row beyond it allows one block up and two down.
 */
package com.syrobex.murimcraft.village.highland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class GreenhouseLayoutTest {
    /**
     * Half of WIDTH and DEPTH is the local centre cell; except subtracts it, so under rotation 0
     * the site centre lands on the world origin.
     */
    private static final int MX = GreenhouseLayout.WIDTH / 2, MZ = GreenhouseLayout.DEPTH / 2;

    /** Flat dry ground at 80, except one local cell (rotation 0, site centred on the origin). */
    private static GreenhouseLayout.Terrain except(int lx, int lz, GreenhouseLayout.Column c) {
        // Only one world cell differs; for example, except(3, 3, c) alters world cell (3 - MX, 3 -
        // MZ) and leaves flat dry ground at 80 everywhere else.
        return (x, z) -> x == lx - MX && z == lz - MZ ? c : new GreenhouseLayout.Column(80, true);
    }

    @Test
    void flatDryGroundIsAcceptedCentredOnTheSiteInEveryRotation() {
        for (int r = 0; r < 4; r++) {
            GreenhouseLayout.Plan p = GreenhouseLayout.find(500, -300, r, (x, z) -> new GreenhouseLayout.Column(80, true))
                    .orElseThrow();
            assertEquals(500, p.worldX(MX, MZ));
            assertEquals(-300, p.worldZ(MX, MZ));
            assertEquals(80, p.floor());
            // The ground array holds one entry per footprint cell plus 18 more, and its length is
            // the same in every rotation.
            assertEquals(GreenhouseLayout.WIDTH * GreenhouseLayout.DEPTH + 18, p.ground().length);
        }
    }

    @Test
    void footprintAndApproachMustStayDryAndWithinTheRiseAndDrop() {
        // A cell at 85, five above the floor, passes while 86 fails; 72, eight below, passes while
        // 71 fails.
        assertTrue(find(except(3, 3, new GreenhouseLayout.Column(85, true))).isPresent());
        assertFalse(find(except(3, 3, new GreenhouseLayout.Column(86, true))).isPresent());
        assertTrue(find(except(3, 3, new GreenhouseLayout.Column(72, true))).isPresent());
        assertFalse(find(except(3, 3, new GreenhouseLayout.Column(71, true))).isPresent());
        assertFalse(find(except(3, 3, new GreenhouseLayout.Column(80, false))).isPresent());
        // Local z of -3 lies in front of the footprint, yet a wet cell there still refuses the
        // site.
        assertFalse(find(except(MX, -3, new GreenhouseLayout.Column(80, false))).isPresent());
        // the arrival row beyond the approach allows only one up and two down
        assertTrue(find(except(MX + 1, -7, new GreenhouseLayout.Column(78, true))).isPresent());
        assertFalse(find(except(MX + 1, -7, new GreenhouseLayout.Column(77, true))).isPresent());
        assertFalse(find(except(MX - 1, -7, new GreenhouseLayout.Column(82, true))).isPresent());
        // The six-argument overload refuses the arguments 50 and 10 by throwing rather than by
        // returning an empty result.
        assertThrows(IllegalArgumentException.class,
                () -> GreenhouseLayout.find(0, 0, 0, 50, 10, (x, z) -> new GreenhouseLayout.Column(80, true)));
    }

    /**
     * Site at the origin, rotation 0, matching the offsets built into except.
     */
    private static Optional<GreenhouseLayout.Plan> find(GreenhouseLayout.Terrain t) {
        return GreenhouseLayout.find(0, 0, 0, t);
    }
}
