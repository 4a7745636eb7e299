/*
 * Exercises the road geometry helpers one by one with small hand-built inputs. These cover pairing
 * hubs, searching a corridor around blocked cells, Chaikin smoothing, rasterising to a chain of
 * grid cells, and half-block heights and graded profiles. They also cover sweeping line samples
 * into columns keyed by pack, relaxing neighbours, narrowing the deck radius, reading edges,
 * risers and stairs, and the cases where climb leaves a line alone.
 */
package com.syrobex.murimcraft.village.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RoadGeometryTest {

    /**
     * Marks a cell with no floor requirement in the floor arrays given to profile and climb.
     */
    private static final int NONE = Integer.MIN_VALUE;

    @Test
    void neighbourhoodKeepsOnlyPairsWithAnEmptyLuneWithinMaxLength() {
        List<int[]> hubs = List.of(new int[]{0, 0}, new int[]{10, 0}, new int[]{20, 0}, new int[]{500, 0});
        // Hubs 10 apart join in order, 0–1 and 1–2; 0–2 is dropped because hub 1 lies in their
        // lune, and hub 3 at 500 is past the limit of 100.
        List<int[]> edges = RoadGeometry.neighbourhood(hubs, 100);
        assertEquals(2, edges.size());
        assertArrayEquals(new int[]{0, 1}, edges.get(0));
        assertArrayEquals(new int[]{1, 2}, edges.get(1));
        // identical hubs are never joined
        assertTrue(RoadGeometry.neighbourhood(List.of(new int[]{3, 3}, new int[]{3, 3}), 100).isEmpty());
    }

    @Test
    void searchGoesAroundBlockedCellsAndGivesUpWhenTheCorridorIsShut() {
        // a wall at x == 8 except for z >= 12
        RoadGeometry.StepCost wall = (fx, fz, tx, tz) -> tx == 8 && tz < 12 ? Double.POSITIVE_INFINITY
                : Math.hypot(tx - fx, tz - fz);
        // Given 3.0, the path detours around the wall through z ≥ 12, and no cell touches a
        // blocked one.
        List<int[]> path = RoadGeometry.search(0, 0, 16, 0, 4, 3.0, 10_000, wall);
        assertArrayEquals(new int[]{0, 0}, path.getFirst());
        assertArrayEquals(new int[]{16, 0}, path.getLast());
        for (int[] c : path) assertFalse(c[0] == 8 && c[1] < 12);
        // a tight corridor leaves no way round
        assertTrue(RoadGeometry.search(0, 0, 16, 0, 4, 1.0, 10_000, wall).isEmpty());
        RoadGeometry.StepCost free = (fx, fz, tx, tz) -> Math.hypot(tx - fx, tz - fz);
        // On free ground the 16-block trip comes back as 5 points, which fits steps of 4 from 0 to
        // 16.
        assertEquals(5, RoadGeometry.search(0, 0, 16, 0, 4, 1.2, 10_000, free).size());
    }

    @Test
    void chaikinCutsCornersButKeepsBothEnds() {
        // One pass replaces the corner (8, 0) with points a quarter of each adjacent segment away
        // from it, (6, 0) and (8, 2), while both ends stay put.
        List<double[]> line = RoadGeometry.chaikin(List.of(new int[]{0, 0}, new int[]{8, 0}, new int[]{8, 8}), 1);
        assertEquals(4, line.size());
        assertArrayEquals(new double[]{0, 0}, line.get(0));
        assertArrayEquals(new double[]{6, 0}, line.get(1));
        assertArrayEquals(new double[]{8, 2}, line.get(2));
        assertArrayEquals(new double[]{8, 8}, line.get(3));
        // A straight two-point line has no interior corner, so three passes still leave 2 points.
        assertEquals(2, RoadGeometry.chaikin(List.of(new int[]{0, 0}, new int[]{8, 0}), 3).size());
    }

    @Test
    void rasterizeGivesAnEdgeAdjacentChainWithoutBacksteps() {
        // From (0, 0) to (5, 3) is 8 unit steps, so there are 9 cells; the short last segment to
        // (5.2, 3.1) falls in the cell already reached and adds none.
        List<int[]> cells = RoadGeometry.rasterize(List.of(new double[]{0, 0}, new double[]{5, 3}, new double[]{5.2, 3.1}));
        assertArrayEquals(new int[]{0, 0}, cells.getFirst());
        assertArrayEquals(new int[]{5, 3}, cells.getLast());
        for (int i = 1; i < cells.size(); i++) {
            int[] a = cells.get(i - 1), b = cells.get(i);
            assertEquals(1, Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]));
            // No cell equals the one two steps back, so the chain never steps out and back.
            if (i >= 2) assertFalse(java.util.Arrays.equals(cells.get(i - 2), b));
        }
        assertEquals(8 + 1, cells.size());
        assertTrue(RoadGeometry.rasterize(List.of()).isEmpty());
    }

    @Test
    void halfBlockHeightsMapToBlocksSlabsAndSurface() {
        // Odd half-block values, including -1, are slabs and even ones are not; both 3 and 4 map
        // to block 2.
        assertEquals(2, RoadGeometry.blockY(3));
        assertTrue(RoadGeometry.slab(3));
        assertEquals(2, RoadGeometry.blockY(4));
        assertFalse(RoadGeometry.slab(4));
        assertTrue(RoadGeometry.slab(-1));
        assertEquals(40, RoadGeometry.surface16(3));
    }

    @Test
    void profileSmoothsGroundLimitsGradeAndHonoursFloors() {
        int[] ground = {0, 0, 0, 10, 10, 10};
        int[] noFloor = {NONE, NONE, NONE, NONE, NONE, NONE};
        // With a grade of 2.0 no step exceeds 2, and ground 1 to 6 comes back as 2 to 12, twice
        // each input.
        int[] h = RoadGeometry.profile(ground, noFloor, 0, 2.0);
        for (int i = 1; i < h.length; i++) assertTrue(Math.abs(h[i] - h[i - 1]) <= 2);
        assertArrayEquals(new int[]{2, 4, 6, 8, 10, 12}, RoadGeometry.profile(new int[]{1, 2, 3, 4, 5, 6}, noFloor, 0, 2.0));
        // a floor lifts its cell and the grade is restored around it
        int[] floor = {NONE, NONE, 5, NONE, NONE, NONE};
        // The floor of 5 lifts cell 2 to 10, and the grade of 1 then lowers the cells on either
        // side by one per cell, even though the ground there is 0.
        int[] lifted = RoadGeometry.profile(new int[6], floor, 0, 1.0);
        assertArrayEquals(new int[]{8, 9, 10, 9, 8, 7}, lifted);
        // the grade is steepened until no cut is deeper than allowed, or up to the steepest
        assertTrue(RoadGeometry.deepestCut(RoadGeometry.profile(ground, noFloor, 0, 1.0), ground) > 2);
        int[] steep = RoadGeometry.profile(ground, noFloor, 0, 1.0, 30.0, 1);
        assertTrue(RoadGeometry.deepestCut(steep, ground) <= 2);
        int[] capped = RoadGeometry.profile(ground, noFloor, 0, 1.0, 1.0, 0);
        assertArrayEquals(RoadGeometry.profile(ground, noFloor, 0, 1.0), capped);
    }

    @Test
    void relaxRaisesNeighboursOnTheSameStretchOnly() {
        Map<Long, RoadGeometry.Column> cols = new HashMap<>();
        put(cols, new RoadGeometry.Column(0, 10, 0, 0, 0));
        put(cols, new RoadGeometry.Column(1, 6, 0, 0, 1));
        put(cols, new RoadGeometry.Column(2, 0, 0, 0, 2));
        put(cols, new RoadGeometry.Column(0, 0, 1, 0, 50)); // a crossing further along the line
        // (1, 0) rises from 6 to 8 and (2, 0) from 0 to 6, each 2 below its neighbour; (0, 1)
        // touches (0, 0) but sits at index 50, so it stays at 0.
        RoadGeometry.relax(cols, 2, 4);
        assertEquals(8, cols.get(RoadGeometry.pack(1, 0)).y());
        assertEquals(6, cols.get(RoadGeometry.pack(2, 0)).y());
        assertEquals(0, cols.get(RoadGeometry.pack(0, 1)).y());
    }

    private static void put(Map<Long, RoadGeometry.Column> m, RoadGeometry.Column c) {
        m.put(RoadGeometry.pack(c.x(), c.z()), c);
    }

    @Test
    void sweepKeepsTheNearestSampleAndTheHigherDeckOnATie() {
        Map<Long, RoadGeometry.Column> cols = RoadGeometry.sweep(
                List.of(new int[]{0, 0}, new int[]{2, 0}), new int[]{4, 6}, 1);
        // Two samples with radius 1 cover 15 cells, the union of a 3-by-3 square round each (x
        // from -1 to 3, z from -1 to 1).
        assertEquals(15, cols.size());
        assertEquals(4, cols.get(RoadGeometry.pack(0, 0)).y());
        assertEquals(0, cols.get(RoadGeometry.pack(0, 0)).index());
        // (1, 0) is one from both samples: the higher deck wins
        assertEquals(6, cols.get(RoadGeometry.pack(1, 0)).y());
        // A negative radius still yields the sample's own cell.
        assertEquals(1, RoadGeometry.sweep(List.of(new int[]{0, 0}), new int[]{0}, -3).size());
    }

    @Test
    void deckRadiusNarrowsWhereTheLinePassesItselfAtAnotherHeight() {
        // a loop: out along x, back along z = 2
        List<int[]> line = new java.util.ArrayList<>();
        int[] deck = new int[30];
        for (int x = 0; x < 15; x++) line.add(new int[]{x, 0});
        for (int x = 14; x >= 0; x--) line.add(new int[]{x, 2});
        for (int i = 15; i < 30; i++) deck[i] = 20;
        int[] r = RoadGeometry.deckRadius(line, deck, 3);
        // Where the other pass is two blocks away at another height, the radius of 3 narrows to 1
        // at both ends; at equal heights it stays 3, and a radius of 0 still gives 1.
        assertEquals(1, r[0]);
        assertEquals(1, r[29]);
        int[] flat = RoadGeometry.deckRadius(line, new int[30], 3);
        assertEquals(3, flat[0]);
        assertEquals(1, RoadGeometry.deckRadius(line, deck, 0)[5]);
    }

    @Test
    void edgeRiserAndStairReadTheNeighbours() {
        // A single sample at deck 4 with radius 1 gives a centre and a ring of rim columns.
        Map<Long, RoadGeometry.Column> cols = RoadGeometry.sweep(List.of(new int[]{0, 0}), new int[]{4}, 1);
        RoadGeometry.Column centre = cols.get(RoadGeometry.pack(0, 0));
        // The centre is not an edge but a rim column is; while all columns share a height there is
        // no riser and the stair reads 0.
        assertFalse(RoadGeometry.edge(cols, centre));
        assertTrue(RoadGeometry.edge(cols, cols.get(RoadGeometry.pack(1, 0))));
        assertFalse(RoadGeometry.riser(cols, centre, 4));
        assertEquals(0, RoadGeometry.stair(cols, centre));
        // Replacing (1, 0) with height 6 makes the centre a riser, and the stair at (1, 0) becomes
        // 1.
        put(cols, new RoadGeometry.Column(1, 6, 0, 1, 0));
        assertTrue(RoadGeometry.riser(cols, centre, 4));
        assertEquals(1, RoadGeometry.stair(cols, cols.get(RoadGeometry.pack(1, 0))));
        // a slab never rises
        assertFalse(RoadGeometry.riser(cols, new RoadGeometry.Column(0, 3, 0, 0, 0), 4));
    }

    @Test
    void climbLeavesShortOrGroundHuggingLinesAlone() {
        List<int[]> line = new java.util.ArrayList<>();
        for (int x = 0; x < 20; x++) line.add(new int[]{x, 0});
        int[] ground = new int[20];
        int[] floor = new int[20];
        java.util.Arrays.fill(ground, 64);
        java.util.Arrays.fill(floor, NONE);
        // A straight line over flat ground comes back as the same line with a null deck, and
        // climbNote then reads "no-span".
        RoadGeometry.Climbed flat = RoadGeometry.climb(line, ground, floor, true, true, 4, 1, 2, 12, 6, 1000,
                (x, z) -> 64, (x, z) -> false);
        assertEquals(line, flat.line());
        assertEquals(null, flat.deck());
        assertEquals("no-span", RoadGeometry.climbNote.get());
        // A 7-cell line is reported as "short", and so is the full 20-cell line when both flags
        // are false.
        RoadGeometry.climb(line.subList(0, 7), ground, floor, true, true, 4, 1, 2, 12, 6, 1000,
                (x, z) -> 64, (x, z) -> false);
        assertEquals("short", RoadGeometry.climbNote.get());
        RoadGeometry.climb(line, ground, floor, false, false, 4, 1, 2, 12, 6, 1000, (x, z) -> 64, (x, z) -> false);
        assertEquals("short", RoadGeometry.climbNote.get());
    }

    @Test
    void packKeepsNegativeHalvesApart() {
        // x fills the high 32 bits and z the low 32 bits, so (1, -1) packs to 0x1_FFFFFFFF;
        // casting back to int recovers z, and an arithmetic shift right by 32 recovers a negative
        // x through sign extension.
        assertEquals(0x00000001_FFFFFFFFL, RoadGeometry.pack(1, -1));
        assertEquals(-1, (int) RoadGeometry.pack(1, -1));
        assertEquals(-2, (int) (RoadGeometry.pack(-2, 7) >> 32));
    }
}
