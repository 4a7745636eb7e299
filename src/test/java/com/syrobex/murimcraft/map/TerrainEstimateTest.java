/*
 * Checks the terrain guess used where nothing was surveyed. classify picks a class from a height
 * measured against 63, a biome and three flags. merge lays surveyed chunk bytes over an estimate
 * sample by sample, and needsEstimate says whether any sample is unmeasured.
 */
package com.syrobex.murimcraft.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TerrainEstimateTest {

    @Test
    void estimatedClassesTreatLowGroundAsWaterAndFlagTreeKindsApproximate() {
        // Height 60 under 63 reads as WATER, or as ICE for frozen_ocean; with the first flag,
        // height 70 is a RIVER.
        assertEquals(SurfaceClass.WATER, TerrainEstimate.classify(60, 63, "plains", false, false, false));
        assertEquals(SurfaceClass.ICE, TerrainEstimate.classify(60, 63, "frozen_ocean", false, true, false));
        assertEquals(SurfaceClass.RIVER, TerrainEstimate.classify(70, 63, "frozen_river", true, false, false));
        assertEquals(SurfaceClass.BADLANDS, TerrainEstimate.classify(80, 63, "badlands", false, false, false));
        assertEquals(SurfaceClass.STONE, TerrainEstimate.classify(80, 63, "stony_peaks", false, false, false));
        assertEquals(SurfaceClass.BEACH, TerrainEstimate.classify(64, 63, "beach", false, false, false));
        assertEquals(SurfaceClass.SWAMP, TerrainEstimate.classify(64, 63, "mangrove_swamp", false, false, false));
        // A tree biome adds the 0x80 bit to its class, marking it as approximate.
        assertEquals(SurfaceClass.FOREST | 0x80, TerrainEstimate.classify(70, 63, "forest", false, false, false));
        assertEquals(SurfaceClass.PLAINS, TerrainEstimate.classify(70, 63, "plains", false, false, false));
    }

    @Test
    void surveyedCellsWinAndTheEstimateFillsOnlyUnmeasuredOnes() {
        // The second sample has 0 height and class, so it counts as unmeasured: merge keeps the
        // surveyed 70 and PLAINS and takes 55 and DESERT from the estimate.
        byte[] surveyed = {70, (byte) SurfaceClass.PLAINS, 0, 0};
        byte[] estimate = {50, (byte) SurfaceClass.FOREST, 55, (byte) SurfaceClass.DESERT};
        assertArrayEquals(new byte[]{70, (byte) SurfaceClass.PLAINS, 55, (byte) SurfaceClass.DESERT},
                TerrainEstimate.merge(surveyed, estimate));
        // A null survey yields the estimate, two nulls give null, and needsEstimate is true for
        // null or for any unmeasured sample.
        assertArrayEquals(estimate, TerrainEstimate.merge(null, estimate));
        assertNull(TerrainEstimate.merge(null, null));
        assertTrue(TerrainEstimate.needsEstimate(surveyed));
        assertTrue(TerrainEstimate.needsEstimate(null));
        assertFalse(TerrainEstimate.needsEstimate(new byte[]{1, (byte) SurfaceClass.BEACH}));
        // a road flag on an unmeasured kind still counts as unmeasured
        assertTrue(TerrainEstimate.needsEstimate(new byte[]{1, (byte) SurfaceClass.ROAD}));
    }
}
