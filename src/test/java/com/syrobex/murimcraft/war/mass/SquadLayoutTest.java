/*
 * Tests SquadLayout geometry. It covers where each unit type's squad blocks stand in an army, how
 * closeRanks remaps slots after a loss, deploySlots, assign matching figures to slots without
 * crossing paths, and place, lineOffset and rank.
 */
package com.syrobex.murimcraft.war.mass;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.war.UnitType;

import org.junit.jupiter.api.Test;

class SquadLayoutTest {
    private static final double EPS = 1e-9;
    /**
     * One block width: a team of TEAM files ACROSS apart plus the GAP between blocks.
     */
    private static final double BW = SquadLayout.TEAM * SquadLayout.ACROSS + SquadLayout.GAP;
    private static final int INF = UnitType.INFANTRY.ordinal(), ARCH = UnitType.ARCHERS.ordinal(),
            CAV = UnitType.CAVALRY.ordinal(), SIEGE = UnitType.SIEGE.ordinal(), ELITE = UnitType.ELITES.ordinal();

    @Test
    void elitesStandInTheMiddleOfTheInfantryLineWithRanksAndWingsAround() {
        int[] counts = new int[UnitType.COUNT];
        // Four infantry squads and one elite make five close-order blocks centred on 0.
        counts[INF] = 4 * SquadLayout.SQUAD;
        counts[ELITE] = 1;
        counts[ARCH] = 49; // two squads
        counts[CAV] = 10;
        counts[SIEGE] = 5;
        // five close-order squads I I E I I, centred
        assertArrayEquals(new double[]{-2 * BW, 0}, SquadLayout.blockOffset(counts, INF, 0), EPS);
        assertArrayEquals(new double[]{0, 0}, SquadLayout.blockOffset(counts, ELITE, 0), EPS);
        assertArrayEquals(new double[]{BW, 0}, SquadLayout.blockOffset(counts, INF, 2), EPS);
        // The two archer blocks straddle the centre at -BW/2 and +BW/2, 10 behind the front.
        assertArrayEquals(new double[]{-BW / 2, 10}, SquadLayout.blockOffset(counts, ARCH, 0), EPS);
        // Siege stands at 22, behind the archers.
        assertArrayEquals(new double[]{0, 22}, SquadLayout.blockOffset(counts, SIEGE, 0), EPS);
        // The wing offset is half of the five-block front plus 4 plus half a block. Cavalry block
        // 0 takes the right wing and block 1 the left, both at depth 8.
        double wing = 5 * BW / 2 + 4 + BW / 2;
        assertArrayEquals(new double[]{wing, 8}, SquadLayout.blockOffset(counts, CAV, 0), EPS);
        assertArrayEquals(new double[]{-wing, 8}, SquadLayout.blockOffset(counts, CAV, 1), EPS);
        // with no close order the cavalry takes the front line
        int[] horse = new int[UnitType.COUNT];
        horse[CAV] = 100;
        assertArrayEquals(new double[]{-BW, 0}, SquadLayout.blockOffset(horse, CAV, 0), EPS);
        // siege with no archers stands at 10
        int[] siegeOnly = new int[UnitType.COUNT];
        siegeOnly[INF] = 1;
        siegeOnly[SIEGE] = 1;
        assertEquals(10.0, SquadLayout.blockOffset(siegeOnly, SIEGE, 0)[1], EPS);
    }

    @Test
    void closeRanksStepsTheLostFilesColumnForwardAndFillsTheRearWithTheLast() {
        // 30 slots, lose slot 3: 15 -> 3, 27 -> 15, last (29) -> 27
        int[] m = SquadLayout.closeRanks(30, 3);
        assertEquals(29, m.length);
        assertEquals(15, m[3]);
        assertEquals(27, m[15]);
        assertEquals(29, m[27]);
        // A slot outside the stepped column keeps its index.
        assertEquals(4, m[4]);
        // losing the last slot keeps everybody
        int[] last = SquadLayout.closeRanks(5, 4);
        assertArrayEquals(new int[]{0, 1, 2, 3}, last);
        // An index of -1 gives the same result as losing slot 0, and an empty squad gives an empty
        // map.
        assertArrayEquals(new int[]{1, 2, 3, 4}, SquadLayout.closeRanks(5, -1));
        assertArrayEquals(new int[0], SquadLayout.closeRanks(0, 0));
    }

    @Test
    void deploySlotsPutEliteAheadArchersBehindAndCavalryOnBothWings() {
        // lineRows gives 1 row for 5 figures, 2 for 17 and 3 for 18.
        assertEquals(1, SquadLayout.lineRows(5));
        assertEquals(2, SquadLayout.lineRows(17));
        assertEquals(3, SquadLayout.lineRows(18));
        int[] kinds = {INF, INF, INF, ELITE, ARCH, CAV, CAV, 99};
        // facing +z from the origin: back is -z, left is -x
        double[][] s = SquadLayout.deploySlots(kinds, 0, 0, 0, 1);
        // the unknown kind joins the infantry: four in one row
        assertEquals(0.0, s[1][0], EPS);
        // The elite stands 3.5 ahead, and the archer is one DEEP plus 4 behind.
        assertEquals(3.5, s[1][3], EPS);
        assertEquals(-(1 * SquadLayout.DEEP + 4.0), s[1][4], EPS);
        // The two cavalry take opposite sides of x, 1.5 behind the front.
        assertTrue(s[0][5] * s[0][6] < 0);
        assertEquals(-1.5, s[1][5], EPS);
        // The outermost of the four infantry stands 1.5 ACROSS from the centre.
        assertEquals(SquadLayout.ACROSS * 1.5, Math.abs(s[0][7]), EPS);
    }

    @Test
    void assignMatchesFrontToFrontAndLeavesNoCrossingPaths() {
        double[] fx = {0, 10, 5, -5}, fz = {0, 0, 3, -2};
        double[] sx = {10, 0, -10, 3}, sz = {20, 20, 18, 25};
        // assign returns a permutation of the slots. The test checks that every slot is used once
        // and that no two straight paths cross.
        int[] out = SquadLayout.assign(fx, fz, sx, sz, 0, 1);
        boolean[] used = new boolean[4];
        for (int o : out) used[o] = true;
        for (boolean u : used) assertTrue(u);
        for (int a = 0; a < 4; a++) for (int b = a + 1; b < 4; b++) {
            assertFalse(SquadLayout.cross(fx[a], fz[a], sx[out[a]], sz[out[a]], fx[b], fz[b], sx[out[b]], sz[out[b]]));
        }
        // The diagonals of a square cross. Segments that only touch at an end, or lie on the same
        // line, do not count as crossing.
        assertTrue(SquadLayout.cross(0, 0, 2, 2, 0, 2, 2, 0));
        assertFalse(SquadLayout.cross(0, 0, 2, 2, 2, 2, 3, 0));
        assertFalse(SquadLayout.cross(0, 0, 2, 0, 1, 0, 3, 0));
    }

    @Test
    void placeTurnsAcrossToTheLeftAndBackBehindTheFacing() {
        // The fourth and fifth arguments give the facing (0, 2), that is +z. Three across to the
        // left gives x = 7, and four back gives z = 6.
        SquadLayout.Pos p = SquadLayout.place(10, 10, 0, 2, 3, 4);
        assertEquals(10 - 3, p.x(), EPS);
        assertEquals(10 - 4, p.z(), EPS);
        // A zero facing vector places a figure the same as facing +z.
        assertEquals(SquadLayout.place(0, 0, 0, 1, 1, 1), SquadLayout.place(0, 0, 0, 0, 1, 1));
        // Index WIDTH starts the second row, one DEEP back.
        assertArrayEquals(new double[]{-5.5 * SquadLayout.ACROSS, SquadLayout.DEEP}, SquadLayout.lineOffset(SquadLayout.WIDTH), EPS);
        // rank counts the set bits below the index: 0b1011 has bits 0 and 1 below bit 3, so the
        // rank is 2. An unset bit gives -1.
        assertEquals(2, SquadLayout.rank(0b1011L, 3));
        assertEquals(-1, SquadLayout.rank(0b1011L, 2));
        assertEquals(0, SquadLayout.rank(1L, 0));
    }
}
