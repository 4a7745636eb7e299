/*
 * Checks the underground market plan built from a shaft position, a surface height, a world bottom
 * and a random source. The tests cover where the floor lies, that chambers stay within REACH of
 * the shaft, that the tunnel from the shaft reaches the hall, and that the skin is the shell just
 * outside the open space. Seeds 0 to 19 run the same checks over twenty random layouts.
 */
package com.syrobex.murimcraft.village.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.Test;

class MarketLayoutTest {

    @Test
    void theFloorLiesDepthBelowTheSurfaceWithinItsLimits() {
        // At a surface of 50 the floor sits DEPTH below it; 200 clamps to MAX_FLOOR and -30 clamps
        // to MIN_FLOOR.
        assertEquals(50 - MarketLayout.DEPTH, MarketLayout.plan(0, 0, 50, -64, RandomSource.create(1)).floor());
        assertEquals(MarketLayout.MAX_FLOOR, MarketLayout.plan(0, 0, 200, -64, RandomSource.create(1)).floor());
        assertEquals(MarketLayout.MIN_FLOOR, MarketLayout.plan(0, 0, -30, -64, RandomSource.create(1)).floor());
        // With a world bottom of 0 instead of -64 the same surface gives a floor of 12, so the
        // lower limit also depends on the bottom argument.
        assertEquals(12, MarketLayout.plan(0, 0, -30, 0, RandomSource.create(1)).floor());
    }

    @Test
    void chambersStayWithinReachAndTheShaftOpensIntoTheHallByItsTunnel() {
        for (long seed = 0; seed < 20; seed++) {
            MarketLayout m = MarketLayout.plan(100, -200, 70, -64, RandomSource.create(seed));
            assertEquals(4, m.chambers().size());
            assertEquals(4, m.tunnels().size());
            for (int[] c : m.chambers()) {
                // On each axis, the chamber's distance from the shaft plus 1.09 times its size
                // entry plus 1.5 must stay within REACH + 1.
                assertTrue(Math.abs(c[0] - 100) + c[2] * 1.09 + 1.5 <= MarketLayout.REACH + 1);
                assertTrue(Math.abs(c[1] + 200) + c[3] * 1.09 + 1.5 <= MarketLayout.REACH + 1);
            }
            int[] hall = m.hall();
            // every block along the shaft-to-hall tunnel, just above the floor, is open
            for (int i = 0; i <= 10; i++) {
                // Integer interpolation in eleven steps from the shaft column (100, -200) to the
                // hall centre; each sample one block above the floor must be open.
                int x = 100 + (hall[0] - 100) * i / 10, z = -200 + (hall[1] + 200) * i / 10;
                assertTrue(m.open(x, m.floor() + 1, z));
            }
            // The shaft's own column at floor level is neither open nor floor, while the hall
            // centre is floor.
            assertFalse(m.open(100, m.floor(), -200));
            assertFalse(m.floorAt(100, -200));
            assertTrue(m.floorAt(hall[0], hall[1]));
            assertTrue(m.openness(hall[0], m.floor() + 1, hall[1], 0) > 1.5);
            int[] b = m.bounds();
            // Bounds are checked as x within REACH of the shaft, a bottom two below the floor, and
            // 80 in the fifth slot for a surface of 70 under every seed.
            assertTrue(b[0] >= 100 - MarketLayout.REACH && b[3] <= 100 + MarketLayout.REACH);
            assertEquals(m.floor() - 2, b[1]);
            assertEquals(80, b[4]);
        }
    }

    @Test
    void theSkinIsTheShellJustOutsideTheOpenSpace() {
        MarketLayout m = MarketLayout.plan(0, 0, 70, -64, RandomSource.create(3));
        int[] hall = m.hall();
        int y = m.floor() + 2;
        int x = hall[0];
        while (m.open(x, y, hall[1])) x++;
        assertTrue(m.skin(x, y, hall[1]));
        assertFalse(m.skin(hall[0], y, hall[1]));
    }
}
