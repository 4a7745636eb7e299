/*
 * Checks the step, standable and cost rules that Surface builds on height and flags, using a
 * hand-set grid. Here flag 4 blocks movement, 2 makes a cell unstandable, 1 is standable but
 * costly, 0x10 is cheap, 8 costs extra and 0x40 lifts the height check.
 */
package com.syrobex.murimcraft.war.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SurfaceTest {

    /** Flat ground at 64 with cells set by hand. */
    private static final class Grid implements Surface {
        /**
         * Keys pack x and z into one long; each value holds the height, then the flags.
         */
        final Map<Long, int[]> cells = new HashMap<>();

        Grid set(int x, int z, int h, int f) {
            // x goes in the high 32 bits, and masking z keeps a negative z from sign-extending
            // over x.
            cells.put(((long) x << 32) ^ (z & 0xffffffffL), new int[]{h, f});
            return this;
        }

        private int[] at(int x, int z) {
            return cells.getOrDefault(((long) x << 32) ^ (z & 0xffffffffL), new int[]{64, 0});
        }

        @Override public int height(int x, int z) { return at(x, z)[0]; }
        @Override public int flags(int x, int z) { return at(x, z)[1]; }
    }

    @Test
    void stepsClimbOneDropThreeAndNeverCutPastObstacles() {
        Grid g = new Grid().set(1, 0, 65, 0).set(0, 1, 62, 0).set(2, 0, 67, 0).set(5, 0, 64, 4).set(6, 0, 64, 2)
                .set(3, 3, 80, 0x40);
        // Climbing one block passes and climbing two fails, while dropping two passes.
        assertTrue(g.step(0, 0, 1, 0));
        assertFalse(g.step(1, 0, 2, 0));
        assertTrue(g.step(0, 0, 0, 1));
        assertTrue(g.step(2, 0, 1, 0));
        assertFalse(g.step(4, 0, 5, 0));
        assertFalse(g.step(4, 1, 6, 0));
        assertTrue(g.standable(9, 9));
        assertFalse(g.standable(6, 0));
        assertTrue(new Grid().set(0, 0, 64, 1).standable(0, 0));
        // a bridge skips the height check
        assertTrue(g.step(3, 2, 3, 3));
        // diagonal past a blocked corner
        assertFalse(g.step(4, 1, 5, 0));
        Grid corner = new Grid().set(1, 0, 64, 4);
        // From (0, 0) to (1, 1) the move cuts past the blocked (1, 0), so it fails; from (0, 1) to
        // (1, 2) neither corner is blocked.
        assertFalse(corner.step(0, 0, 1, 1));
        assertTrue(corner.step(0, 1, 1, 2));
        // Stepping onto the same cell is allowed.
        assertTrue(g.step(7, 7, 7, 7));
    }

    @Test
    void costWeighsWaterRoadForestAndSlope() {
        Grid g = new Grid().set(1, 0, 64, 1).set(2, 0, 64, 0x10).set(3, 0, 64, 8).set(0, 1, 65, 0).set(0, 2, 62, 0)
                .set(9, 0, 64, 4);
        // Straight steps cost 10 and diagonals 14; flag 1 costs 40, 0x10 costs 7 and 8 costs 15;
        // climbing one adds 6 and dropping three adds 9; a blocked target gives -1.
        assertEquals(10, g.cost(5, 5, 6, 5));
        assertEquals(14, g.cost(5, 5, 6, 6));
        assertEquals(40, g.cost(0, 0, 1, 0));
        assertEquals(7, g.cost(1, 0, 2, 0));
        assertEquals(15, g.cost(2, 0, 3, 0));
        assertEquals(16, g.cost(0, 0, 0, 1));
        assertEquals(10 + 9, g.cost(0, 1, 0, 2));
        assertEquals(-1, g.cost(8, 0, 9, 0));
    }
}
