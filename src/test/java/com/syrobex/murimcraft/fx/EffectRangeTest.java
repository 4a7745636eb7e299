/*
 * Checks how EffectRange turns a render distance into blocks, at 16 blocks per unit, and how it
 * tests a squared distance against that range; a negative distance means no limit.
 */
package com.syrobex.murimcraft.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EffectRangeTest {

    @Test
    void renderDistanceInBlocksWithNegativeUnlimited() {
        assertEquals(192.0, EffectRange.blocks(12));
        assertEquals(Double.POSITIVE_INFINITY, EffectRange.blocks(-1));
        // inView takes a squared distance, so 192 * 192 lies exactly on the edge and counts, and
        // one more does not.
        assertTrue(EffectRange.inView(192.0 * 192.0, 12));
        assertFalse(EffectRange.inView(192.0 * 192.0 + 1, 12));
        assertTrue(EffectRange.inView(1e30, -1));
    }

    @Test
    void sphereCountsWhenItsEdgeReachesTheLimit() {
        // A centre 200 blocks away with radius 8 reaches exactly 192 and counts, while 7.9 falls
        // short; a radius of -50 gives no reach, so 193 stays outside.
        assertTrue(EffectRange.sphereInView(200.0 * 200.0, 8, 12));
        assertFalse(EffectRange.sphereInView(200.0 * 200.0, 7.9, 12));
        assertFalse(EffectRange.sphereInView(193.0 * 193.0, -50, 12));
        assertTrue(EffectRange.sphereInView(1e30, 0, -1));
    }
}
