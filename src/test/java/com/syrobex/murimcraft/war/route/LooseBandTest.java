/*
 * Checks LooseBand.slot, which stands figures behind a head point in rows ACROSS wide. Rows are
 * ColumnLayout.SPACING apart and files LooseBand.LATERAL apart, and each place is nudged by at
 * most JITTER. The nudge depends only on the seed and index, so the same call always gives the
 * same slot.
 */
package com.syrobex.murimcraft.war.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LooseBandTest {

    @Test
    void figuresStandInRowsOfFiveWithinJitterAndKeepTheirPlace() {
        Pt head = new Pt(0, 0);
        double[] north = {0, 1};
        for (int i = 0; i < 12; i++) {
            ColumnLayout.Slot s = LooseBand.slot(head, north, 30, 7L, i);
            int row = i / LooseBand.ACROSS, file = i % LooseBand.ACROSS;
            assertEquals(row, s.row());
            assertEquals(file, s.file());
            double back = row * ColumnLayout.SPACING;
            // File 2 is the middle of the row, so five files sit at -2 to +2 LATERAL from the
            // centre.
            double lat = (file - 2) * LooseBand.LATERAL;
            // Facing north (+z), rows run back into -z and files lie along x.
            assertTrue(Math.abs(-s.z() - back) <= LooseBand.JITTER + 1e-9);
            assertTrue(Math.abs(s.x() - lat) <= LooseBand.JITTER + 1e-9);
            assertEquals(s, LooseBand.slot(head, north, 30, 7L, i));
        }
        // a zero tangent faces +z
        assertEquals(LooseBand.slot(head, north, 0, 3L, 4), LooseBand.slot(head, new double[]{0, 0}, 0, 3L, 4));
    }
}
