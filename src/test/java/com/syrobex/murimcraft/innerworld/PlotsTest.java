/*
 * Checks the plot grid's arithmetic: index to cell, cell to centre and back, and the plot
 * footprint with its wall ring.
 */
package com.syrobex.murimcraft.innerworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlotsTest {

    @Test
    void indexMapsToCellsFromOneInRowsAndCentresMidChunk() {
        // Indices run in rows of 256 from cell 1: 255 is x 256 in the first row and 257 is x 2 in
        // the second; centreX(0) is 2056, that is 1 × 2048 + 8.
        assertEquals(1, Plots.cellX(0));
        assertEquals(1, Plots.cellZ(0));
        assertEquals(2, Plots.cellX(257));
        assertEquals(2, Plots.cellZ(257));
        assertEquals(256, Plots.cellX(255));
        assertEquals(2056, Plots.centreX(0));
    }

    @Test
    void cellOfInvertsCentreAndOffsetStaysInHalfSpacing() {
        // Cells are 2048 wide with centres at 2048·n + 8, so cell 1 spans 1032 to 3079; offset
        // runs from −1024 to 1023, and −2040 is the centre of cell −1.
        assertEquals(1, Plots.cellOf(2056));
        assertEquals(1, Plots.cellOf(1032));
        assertEquals(0, Plots.cellOf(1031));
        assertEquals(-1024, Plots.offset(1032));
        assertEquals(1023, Plots.offset(1031));
        assertEquals(0, Plots.offset(-2040));
    }

    @Test
    void plotFootprintAndWallRing() {
        int c = Plots.centre(1);
        // The footprint reaches 50 blocks below the centre and 49 above; the wall is the ring just
        // outside it, at −51 and +50, ending at +50 along the other axis.
        assertTrue(Plots.inside(c, c, c - 50, c + 49));
        assertFalse(Plots.inside(c, c, c + 50, c));
        assertTrue(Plots.wall(c + 50, c));
        assertTrue(Plots.wall(c - 51, c + 50));
        assertFalse(Plots.wall(c + 49, c));
        assertFalse(Plots.wall(c + 50, c + 51));
    }
}
