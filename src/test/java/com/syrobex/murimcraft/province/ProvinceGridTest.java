/*
 * Tests the byte sheet of provinces sampled from the geography for a seed. It holds one byte per
 * cell on a SIDE by SIDE grid, is cached per seed, and uses OUTSIDE for cells off the map. The
 * sheet travels as run-length pairs of value and count, and decode rebuilds it.
 */
package com.syrobex.murimcraft.province;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.syrobex.murimcraft.world.geo.Geography;
import com.syrobex.murimcraft.world.geo.Province;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ProvinceGridTest {
    private static final long SEED = 42L;

    @Test
    void theSheetSamplesEachCellCentreAndTheWireFormatRoundTrips() {
        byte[] grid = ProvinceGrid.of(SEED);
        assertEquals(ProvinceGrid.SIDE * ProvinceGrid.SIDE, grid.length);
        // The same array instance comes back for the same seed, so it is shared by every caller.
        assertSame(grid, ProvinceGrid.of(SEED));
        int mid = ProvinceGrid.SIDE / 2;
        // Cell i spans from origin + i × cell to the start of the next cell. Its centre, rounded,
        // is the block where the geography is sampled.
        int x = (int) Math.round(ProvinceGrid.origin() + (mid + 0.5) * ProvinceGrid.cell());
        assertEquals(Geography.province(SEED, x, x), ProvinceGrid.at(grid, mid, mid));
        assertEquals(ProvinceGrid.OUTSIDE, grid[0]);
        assertNull(ProvinceGrid.at(grid, 0, 0));
        assertNull(ProvinceGrid.at(grid, -1, 5));
        assertArrayEquals(grid, ProvinceGrid.decode(ProvinceGrid.encode(grid)));
    }

    @Test
    void runsAreCappedAt255AndAShortStreamLeavesTheRestOutside() {
        byte[] long400 = new byte[400];
        Arrays.fill(long400, (byte) 3);
        byte[] runs = ProvinceGrid.encode(long400);
        // 400 equal bytes split into runs of 255 and 145, because each count must fit in one
        // unsigned byte.
        assertArrayEquals(new byte[]{3, (byte) 255, 3, (byte) 145}, runs);
        // With a side of 2 the sheet has 4 cells. The pair (5, 2) fills two of them, the unpaired
        // 7 is ignored, and the rest stay OUTSIDE.
        byte[] back = ProvinceGrid.decode(new byte[]{5, 2, 7}, 2);
        assertArrayEquals(new byte[]{5, 5, ProvinceGrid.OUTSIDE, ProvinceGrid.OUTSIDE}, back);
        // An all-zero sheet reads as HENAN at an inner cell, so byte 0 is a real province, not
        // OUTSIDE.
        assertEquals(Province.HENAN, ProvinceGrid.at(new byte[ProvinceGrid.SIDE * ProvinceGrid.SIDE], 3, 3));
    }
}
