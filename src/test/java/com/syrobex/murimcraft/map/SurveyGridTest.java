/*
 * Tests SurveyGrid, a store of per-chunk height and class samples grouped into 32-chunk regions
 * and capped at a region count. It covers flooring of negative coordinates, revisions that rise
 * only on a real change, copies handed out on read, eviction when full, span choice, and coarse
 * tiles built from the samples.
 */
package com.syrobex.murimcraft.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SurveyGridTest {

    /** Every sample at {@code height} with class {@code cls}. */
    private static byte[] chunk(int height, int cls) {
        // Height and class bytes alternate per sample, CHUNK_BYTES in all, so even indices are
        // heights and odd ones classes.
        byte[] b = new byte[SurveyGrid.CHUNK_BYTES];
        for (int i = 0; i < b.length; i += 2) {
            b[i] = (byte) height;
            b[i + 1] = (byte) cls;
        }
        return b;
    }

    @Test
    void putStoresChunksInFlooredRegionsAndOnlyBumpsTheRevisionOnChange() {
        // The argument caps the region count, as the two-region grid below shows when it evicts.
        SurveyGrid g = new SurveyGrid(4);
        assertTrue(g.put(-1, -33, chunk(70, SurfaceClass.PLAINS)));
        assertTrue(g.has(-1, -33));
        // Chunk −1 floors into region −1 while 31 is in region 0, so has is false there.
        assertFalse(g.has(31, -33));
        assertArrayEquals(chunk(70, SurfaceClass.PLAINS), g.chunk(-1, -33));
        assertEquals(1, g.revision());
        // Identical bytes return false and keep revision 1; one changed height returns true and
        // bumps it to 2.
        assertFalse(g.put(-1, -33, chunk(70, SurfaceClass.PLAINS)));
        assertEquals(1, g.revision());
        assertTrue(g.put(-1, -33, chunk(71, SurfaceClass.PLAINS)));
        assertEquals(2, g.revision());
        assertNull(g.chunk(5, 5));
        // An array whose length is not CHUNK_BYTES is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> g.put(0, 0, new byte[3]));
        // chunk hands back a copy: writing 9 into it leaves the stored height at 71.
        g.chunk(-1, -33)[0] = 9;
        assertEquals(71, g.chunk(-1, -33)[0]);
    }

    @Test
    void aFullGridEvictsTheRegionFarthestFromTheNewOneAndTheAnchors() {
        SurveyGrid g = new SurveyGrid(2);
        // The anchor supplier keeps region (10, 0) from being chosen for eviction.
        g.setAnchors(() -> new int[]{10, 0});
        g.put(0, 0, chunk(1, 5));            // region (0, 0)
        g.put(10 * 32, 0, chunk(1, 5));      // region (10, 0), an anchor
        g.put(-3 * 32, 0, chunk(1, 5));      // region (-3, 0): (10, 0) is anchored, so (0, 0) goes
        // One eviction brings the count back to the cap of 2.
        assertEquals(2, g.regionCount());
        assertEquals(1, g.evictions());
        assertTrue(g.has(10 * 32, 0));
        assertTrue(g.has(-3 * 32, 0));
        assertFalse(g.has(0, 0));
    }

    @Test
    void spanGrowsInPowersOfTwoUntilTheTilesFit() {
        // 10 × 10 fits a limit of 100 at span 1, 20 × 20 needs span 2, and 10 000 × 10 000 with a
        // limit of 1 gives 16.
        assertEquals(1, SurveyGrid.spanFor(10, 10, 100));
        assertEquals(2, SurveyGrid.spanFor(20, 20, 100));
        assertEquals(16, SurveyGrid.spanFor(10_000, 10_000, 1));
        assertEquals(0, SurveyGrid.ceilDiv(-5, 4));
    }

    @Test
    void coarseTilesAverageHeightVoteTheClassAndMarkCommonRoads() {
        SurveyGrid g = new SurveyGrid(4);
        // Chunk 0 is uniform forest at height 60, and chunk 1 is uniform river with road at height
        // 80.
        g.put(0, 0, chunk(60, SurfaceClass.FOREST));
        g.put(1, 0, chunk(80, SurfaceClass.RIVER | SurfaceClass.ROAD));
        SurveyGrid.Tile t = g.tile(0, 0, 2);
        // sample (0, 0) covers chunk 0 only; sample (2, 0) covers chunk 1 only
        assertEquals(60, t.columns()[0]);
        assertEquals(SurfaceClass.FOREST, t.columns()[1]);
        int s = (2 * SurveyGrid.SAMPLES) * 2;
        assertEquals(80, t.columns()[s]);
        assertEquals(SurfaceClass.RIVER | SurfaceClass.ROAD, t.columns()[s + 1]);
        // chunks (0..1, 1) are unknown: those samples stay zero
        assertEquals(0, t.columns()[3 * 2 + 1]);
        // Nothing is stored under that span-4 tile, so tile returns null instead of an all-zero
        // tile.
        assertNull(g.tile(64, 64, 4));
        // tiles align to the span: the window from -3 starts at -4 (empty, skipped), then 0
        List<SurveyGrid.Tile> tiles = g.tiles(-3, 0, 2, 1, 4);
        assertEquals(1, tiles.size());
        assertEquals(0, tiles.getFirst().cx());
        assertEquals(4, tiles.getFirst().span());
        // Chunk 0 went in at revision 1 and chunk 1 at revision 2, so the span-1 tile reads 1, the
        // span-2 tile over both reads 2, and an empty region reads 0.
        assertEquals(2, g.stamp(0, 0, 2));
        assertEquals(1, g.stamp(0, 0, 1));
        assertEquals(0, g.stamp(5 * 32, 0, 1));
    }
}
