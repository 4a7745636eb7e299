/*
 * Checks TombPiece.mound, the mound height over each column of the piece. It must stay in the
 * range 0–5 and be point-symmetric about CENTRE.
 */
package com.syrobex.murimcraft.site.tomb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TombPieceTest {

    @Test
    void theMoundCoversTheChamberAndFallsAwayToNaturalGround() {
        // The chamber columns (4,4), (6,6) and (8,8) sit at the full height of 5, and the corner
        // (0,0) is at ground level. At (3,6) the height is 5-(3-2.5)×1.3 = 4.35, which rounds to
        // 4.
        assertEquals(5, TombPiece.mound(4, 4));
        assertEquals(5, TombPiece.mound(8, 8));
        assertEquals(5, TombPiece.mound(6, 6));
        assertEquals(0, TombPiece.mound(0, 0));
        assertEquals((int) Math.round(5.0 - (3 - 2.5) * 1.3), TombPiece.mound(3, 6));
        // Walks every column of the SIZE×SIZE footprint. Mirroring (x,z) through CENTRE must give
        // the same height.
        for (int x = 0; x < TombPiece.SIZE; x++) {
            for (int z = 0; z < TombPiece.SIZE; z++) {
                int h = TombPiece.mound(x, z);
                assertTrue(h >= 0 && h <= 5);
                assertEquals(h, TombPiece.mound(2 * TombPiece.CENTRE - x, 2 * TombPiece.CENTRE - z));
            }
        }
    }
}
