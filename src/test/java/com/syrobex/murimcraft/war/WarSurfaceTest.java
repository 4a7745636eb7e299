/*
 * Checks the grid arithmetic of WarSurface: 64-block cells of four chunks a side, chunk rectangles
 * for cells and claims, the core, margin and wide regions, Chebyshev distance to the core,
 * per-chunk sample strides and byte budgets, and the coarse height and tint functions. The
 * expected Rect values read as min x, min z, then exclusive max x and max z, all in chunks.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WarSurfaceTest {

    @Test
    void cellsTileTheChunkGridWithoutGapsAcrossZero() {
        // Cell -1 covers chunks -4 to -1 and cell 1 covers 4 to 7; cellOf and cellOfChunk floor
        // negatives, so -1 lands in cell -1, not 0.
        assertEquals(new WarSurface.Rect(-4, 4, 0, 8), WarSurface.cellChunks(-1, 1));
        assertEquals(-1, WarSurface.cellOf(-1));
        assertEquals(-1, WarSurface.cellOfChunk(-1));
        assertEquals(1, WarSurface.cellOf(64));
        // Cell 2 spans blocks 128 to 191, and its middle is 160.
        assertEquals(160, WarSurface.middleOf(2));
        // The world edge at WORLD_CELLS is inclusive on both signs; one past it is outside.
        assertTrue(WarSurface.inWorld(WarSurface.WORLD_CELLS, -WarSurface.WORLD_CELLS));
        assertFalse(WarSurface.inWorld(WarSurface.WORLD_CELLS + 1, 0));
    }

    @Test
    void claimsClampTheirHalfExtentAndRoundEdgesToChunks() {
        // Block 100 with the default half extent gives chunks 4 to 7, a square four chunks across.
        assertEquals(new WarSurface.Rect(4, 4, 8, 8), WarSurface.claimChunks(100, 100));
        // A negative or zero half extent is replaced by 32, and 500 is clamped to 64.
        assertEquals(WarSurface.claimChunks(100, 100, 32, 32), WarSurface.claimChunks(100, 100, -5, 0));
        assertEquals(WarSurface.claimChunks(100, 100, 64, 64), WarSurface.claimChunks(100, 100, 500, 500));
        // Half extents of 64 by 32 around the origin give 128 blocks across, so eight chunks wide.
        assertEquals(8, WarSurface.claimChunks(0, 0, 64, 32).width());
    }

    @Test
    void regionsGrowInRingsAndDistanceIsChebyshevToTheCore() {
        WarSurface.Rect core = WarSurface.core(new int[]{0, 1}, new int[]{0, 0});
        // Cells 0 and 1 along x in row 0 give a core eight chunks by four; the margin grows it by
        // 8 chunks a side and the wide region by 24.
        assertEquals(new WarSurface.Rect(0, 0, 8, 4), core);
        assertEquals(new WarSurface.Rect(-8, -8, 16, 12), WarSurface.marginRegion(new int[]{0, 1}, new int[]{0, 0}));
        assertEquals(new WarSurface.Rect(-24, -24, 32, 28), WarSurface.wideRegion(new int[]{0, 1}, new int[]{0, 0}));
        assertSame(WarSurface.Rect.EMPTY, WarSurface.Rect.EMPTY.expand(5));
        assertEquals(WarSurface.Rect.EMPTY, WarSurface.core(new int[0], new int[0]));
        // (7, 3) is inside the core, (8, 4) lies just past both exclusive maxima at one away, (-3,
        // 1) is three chunks to its left, and an empty core reports Integer.MAX_VALUE.
        assertEquals(0, WarSurface.distanceToCore(core, 7, 3));
        assertEquals(1, WarSurface.distanceToCore(core, 8, 4));
        assertEquals(3, WarSurface.distanceToCore(core, -3, 1));
        assertEquals(Integer.MAX_VALUE, WarSurface.distanceToCore(WarSurface.Rect.EMPTY, 0, 0));
        // Strides 1, 2 and 4, and the 512 and 32 byte sizes, fit (16 / stride) squared samples per
        // chunk at two bytes each.
        assertEquals(1, WarSurface.stride(2));
        assertEquals(2, WarSurface.stride(8));
        assertEquals(4, WarSurface.stride(9));
        assertEquals(512, WarSurface.bytesForChunk(1));
        assertEquals(32, WarSurface.bytesForChunk(4));
    }

    @Test
    void budgetCountsTheCoreMarginAndFarRings() {
        // A 4 by 4 core is 16 chunks; a margin of 8 makes a 20 by 20 square, adding 384; 16 more
        // makes 52 by 52, adding 2304; each ring is charged at its own per-chunk byte size.
        WarSurface.Budget b = WarSurface.measure(4, 8, 16);
        assertEquals(16 + 384 + 2304, b.chunks());
        assertEquals(16 * 512 + 384 * 128 + 2304 * 32, b.bytes());
        // The packet adds 16 bytes over the raw data.
        assertEquals(b.bytes() + 16, b.packetBytes());
    }

    @Test
    void coarseTerrainAndTintsStayInRangeAndWaterWins() {
        // Heights sampled across a sparse grid of blocks stay within 6 to 12.
        for (int x = -300; x <= 300; x += 37) {
            for (int z = -300; z <= 300; z += 41) {
                int h = WarSurface.coarseHeight(x, z);
                assertTrue(h >= 6 && h <= 12);
            }
        }
        // Setting the 0x80 bit changes the tint of the same low value, and 11 tints differently
        // from 7.
        assertEquals(0xFF6E94AE, WarSurface.tint(0x80 | 7));
        assertEquals(0xFF5E8A62, WarSurface.tint(7));
        assertEquals(0xFF8E8A84, WarSurface.tint(11));
        // Blocks at x -64 and -1 and at z 0 and 63 fall in one 64-block cell and get one colour.
        assertEquals(WarSurface.coarseColor(-64, 0), WarSurface.coarseColor(-1, 63));
    }
}
