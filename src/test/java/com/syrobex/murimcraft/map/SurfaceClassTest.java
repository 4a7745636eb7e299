/*
 * Pins the surface classifier and the packed surface int. classify maps a ground kind, a biome
 * path, three flags and a depth to a kind. kind, water, road, canopy and weight read an int in
 * which the kind is OR-ed with ROAD and CANOPY bits.
 */
package com.syrobex.murimcraft.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.map.SurfaceClass.Ground;

import org.junit.jupiter.api.Test;

class SurfaceClassTest {

    @Test
    void waterIsRiverFirstThenDeepByDepthOrBiome() {
        // The first flag makes any water a river, even an ocean 30 deep, and a river biome name
        // does so without the flag.
        assertEquals(SurfaceClass.RIVER, SurfaceClass.classify(Ground.WATER, "ocean", true, true, true, 30));
        assertEquals(SurfaceClass.RIVER, SurfaceClass.classify(Ground.WATER, "frozen_river", false, false, false, 2));
        // Depth 12 or a deep_ocean biome gives DEEP_WATER, while depth 11 with a null biome stays
        // WATER, so the depth cut falls between 11 and 12.
        assertEquals(SurfaceClass.DEEP_WATER, SurfaceClass.classify(Ground.WATER, "ocean", false, true, false, 12));
        assertEquals(SurfaceClass.DEEP_WATER, SurfaceClass.classify(Ground.WATER, "deep_ocean", false, true, true, 3));
        assertEquals(SurfaceClass.WATER, SurfaceClass.classify(Ground.WATER, null, false, true, false, 11));
    }

    @Test
    void soilAndSandReadTheBiomeWithTheFirstMatchWinning() {
        // Biome names are matched in a fixed order, so snowy_taiga is SNOW before TAIGA and
        // dark_forest is DARK_FOREST before FOREST.
        assertEquals(SurfaceClass.SNOW, SurfaceClass.classify(Ground.SOIL, "snowy_taiga", false, false, false, 0));
        assertEquals(SurfaceClass.DARK_FOREST, SurfaceClass.classify(Ground.SOIL, "dark_forest", false, false, false, 0));
        assertEquals(SurfaceClass.FOREST, SurfaceClass.classify(Ground.SOIL, "birch_forest", false, false, false, 0));
        assertEquals(SurfaceClass.TAIGA, SurfaceClass.classify(Ground.SOIL, "old_growth_pine_taiga", false, false, false, 0));
        assertEquals(SurfaceClass.MEADOW, SurfaceClass.classify(Ground.SOIL, "sunflower_plains", false, false, false, 0));
        // The second flag turns otherwise plain soil into BEACH.
        assertEquals(SurfaceClass.BEACH, SurfaceClass.classify(Ground.SOIL, "plains", false, true, false, 0));
        assertEquals(SurfaceClass.PLAINS, SurfaceClass.classify(Ground.SOIL, "plains", false, false, false, 0));
        assertEquals(SurfaceClass.DESERT, SurfaceClass.classify(Ground.SAND, "desert", false, false, false, 0));
        assertEquals(SurfaceClass.BADLANDS, SurfaceClass.classify(Ground.STONE, "wooded_badlands", false, false, false, 0));
        // Sand in a river biome is BEACH, and road ground ignores a forest biome and falls back to
        // PLAINS.
        assertEquals(SurfaceClass.BEACH, SurfaceClass.classify(Ground.SAND, "river", false, false, false, 0));
        assertEquals(SurfaceClass.PLAINS, SurfaceClass.classify(Ground.ROAD, "forest", false, false, false, 0));
    }

    @Test
    void packedFlagsAndTravelWeights() {
        // RIVER with ROAD and CANOPY OR-ed in still reads RIVER as its kind and answers water,
        // road and canopy; BEACH is not water.
        int roadOverRiver = SurfaceClass.RIVER | SurfaceClass.ROAD | SurfaceClass.CANOPY;
        assertEquals(SurfaceClass.RIVER, SurfaceClass.kind(roadOverRiver));
        assertTrue(SurfaceClass.water(roadOverRiver));
        assertTrue(SurfaceClass.road(roadOverRiver) && SurfaceClass.canopy(roadOverRiver));
        assertFalse(SurfaceClass.water(SurfaceClass.BEACH));
        // Weights: NONE 0, DEEP_WATER 2, RIVER 5, PLAINS with ROAD 4, FOREST with CANOPY 1.
        assertEquals(0, SurfaceClass.weight(SurfaceClass.NONE));
        assertEquals(2, SurfaceClass.weight(SurfaceClass.DEEP_WATER));
        assertEquals(5, SurfaceClass.weight(SurfaceClass.RIVER));
        assertEquals(4, SurfaceClass.weight(SurfaceClass.PLAINS | SurfaceClass.ROAD));
        assertEquals(1, SurfaceClass.weight(SurfaceClass.FOREST | SurfaceClass.CANOPY));
    }
}
