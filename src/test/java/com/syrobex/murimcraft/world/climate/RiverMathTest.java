/*
 * Checks RiverMath's sizes and heights: channel half-width and bed height by river and step,
 * climate weight and target around a channel, and how banks rise away from it.
 */
package com.syrobex.murimcraft.world.climate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RiverMathTest {

    @Test
    void channelsWidenAndShallowDownstreamAndUnknownRiversAreSmallest() {
        assertEquals(12, RiverMath.halfWidth(RiverMath.YANGTZE, 6));
        // The Yangtze jumps from 12 to 28 half-width between steps 6 and 7, and an unknown river
        // id like 9 gets 10.
        assertEquals(28, RiverMath.halfWidth(RiverMath.YANGTZE, 7));
        assertEquals(10, RiverMath.halfWidth(9, 0));
        assertEquals(51, RiverMath.bed(RiverMath.YANGTZE, 0));
        assertEquals(53, RiverMath.bed(RiverMath.YANGTZE, 7));
        assertEquals(55, RiverMath.bed(RiverMath.YELLOW, 3));
        // The bed sits at 51 at the Yangtze's step 0 and two higher by step 7.
        assertEquals(57, RiverMath.bed(RiverMath.MIN, 0));
    }

    @Test
    void climateWeightFadesOutsideTheChannelAndOnlyThreeChannelsHaveTargets() {
        assertEquals(1f, RiverMath.climateWeight(20, 20));
        // The weight fades linearly over 12 blocks past the channel edge: 26 is halfway from 20 to
        // 32, giving 0.5.
        assertEquals(0.5f, RiverMath.climateWeight(26, 20), 1e-6);
        assertEquals(0f, RiverMath.climateWeight(32, 20));
        assertEquals(-0.04f, RiverMath.climateTarget("continents"));
        // A channel with no target gives NaN rather than a number.
        assertTrue(Float.isNaN(RiverMath.climateTarget("temperature")));
    }

    @Test
    void banksRiseFromOneAboveSeaUpToBankBlocksOut() {
        assertEquals(64, RiverMath.bankSurface(5, 20), 1e-9);
        assertEquals(109, RiverMath.bankSurface(70, 20), 1e-9);
        // The bank height stops rising 112 blocks past the channel edge, so 2000 out gives the
        // same 234.24.
        assertEquals(234.24, RiverMath.bankSurface(20 + 112, 20), 1e-9);
        assertEquals(234.24, RiverMath.bankSurface(2000, 20), 1e-9);
    }
}
