/*
 * Checks PalaceLayout's stair geometry, quarter-turn rotations, percentile helper and whole-site
 * plan. step(t) says whether stair row t descends, tops turns a floor height and a rise into
 * per-row top heights in half blocks, and plan picks the floor, rotation and stair foot from a
 * Terrain height function.
 */
package com.syrobex.murimcraft.village.palace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PalaceLayoutTest {

    @Test
    void theStairStepsInFlightsAndFallsExactlyTheClampedRise() {
        int steps = 0;
        // Counting the descending rows over the full RUN must give exactly STEPS.
        for (int t = 0; t < PalaceLayout.RUN; t++) if (PalaceLayout.step(t)) steps++;
        assertEquals(PalaceLayout.STEPS, steps);
        // Rows 11 and 17 descend while 12 and 16 do not, so flights are separated by flat rows.
        assertTrue(PalaceLayout.step(11));
        assertFalse(PalaceLayout.step(12));
        assertFalse(PalaceLayout.step(16));
        assertTrue(PalaceLayout.step(17));
        // A rise of 80 is 160 half blocks, and the last row sits exactly that far below the start
        // value of 302.
        int[] tops = PalaceLayout.tops(150, 80);
        // row 0 already steps: 160 half blocks spread over 108 steps drops 1 there
        assertEquals(302 - 1, tops[0]);
        assertEquals(302 - 160, tops[PalaceLayout.RUN - 1]);
        // The tops never go back up from one row to the next.
        for (int t = 1; t < tops.length; t++) assertTrue(tops[t] <= tops[t - 1]);
        // Rises of 10 and 500 are clamped to MIN_RISE and MAX_RISE, which are then doubled into
        // half blocks.
        assertEquals(302 - 2 * PalaceLayout.MIN_RISE, PalaceLayout.tops(150, 10)[PalaceLayout.RUN - 1]);
        assertEquals(302 - 2 * PalaceLayout.MAX_RISE, PalaceLayout.tops(150, 500)[PalaceLayout.RUN - 1]);
    }

    @Test
    void rotationsTurnLocalOffsetsAQuarterAtATime() {
        // Rotation 1 turns local (1, 0) into (0, 1), and rotation 2 turns it into (-1, 0).
        // Rotations wrap modulo four, so -1 acts as 3 and 5 acts as 1.
        assertEquals(0, PalaceLayout.dx(1, 0, 1));
        assertEquals(1, PalaceLayout.dz(1, 0, 1));
        assertEquals(-1, PalaceLayout.dx(1, 0, 2));
        assertEquals(PalaceLayout.dx(3, 4, 3), PalaceLayout.dx(3, 4, -1));
        assertEquals(PalaceLayout.dz(3, 4, 1), PalaceLayout.dz(3, 4, 5));
        // The 0.75 percentile of the fifteen values 0 to 14 is 11.
        assertEquals(11, PalaceLayout.percentile(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14), 0.75));
    }

    @Test
    void thePlanSitsAtTheUpperQuartileAndRunsItsStairDownhill() {
        // level at 150 under the footprint, falling away toward +x beyond it
        PalaceLayout.Terrain hill = (x, z) -> x > 70 ? (int) Math.round(150 - (x - 70) * 0.6) : 150;
        PalaceLayout.Plan p = PalaceLayout.plan(0, 0, hill);
        // The footprint is level at 150, so the floor is 150. Rotation 3 sends the stair toward
        // +x, where the hill falls away, and at the origin it maps local z STAIR_Z to world x
        // STAIR_Z.
        assertEquals(150, p.floor());
        assertEquals(3, p.rotation());
        assertTrue(p.floor() - p.foot() > PalaceLayout.MIN_RISE);
        assertEquals(PalaceLayout.STAIR_Z, p.worldX(0, PalaceLayout.STAIR_Z));
        // innerFloor comes out 7 above the floor.
        assertEquals(157, p.innerFloor());
        // no dry ground at all: the floor falls back to 100
        assertEquals(100, PalaceLayout.plan(0, 0, (x, z) -> PalaceLayout.WET).floor());
        // Planning the same site again gives an equal plan.
        assertEquals(p, PalaceLayout.plan(0, 0, hill));
    }
}
