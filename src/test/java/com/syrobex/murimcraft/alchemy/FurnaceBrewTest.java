/*
 * Checks FurnaceBrew's static scoring, grading and yield, then its sampling loop. Each tick
 * samples a heat against the current phase's band, adds purity inside it and impurity outside it,
 * and advances phases until done. snapshot and restore must carry every field, seed included, so a
 * restored brew carries on tick for tick like the first.
 */
package com.syrobex.murimcraft.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class FurnaceBrewTest {

    @Test
    void scoreGradeAndYield() {
        // Score is 0.75 and 1.5 for these sets. It is 0 when impurity outweighs purity or when the
        // last argument is 0.
        assertEquals(0.75f, FurnaceBrew.score(1f, 8f, 2f, 8f), 1e-6);
        assertEquals(1.5f, FurnaceBrew.score(5f, 10f, 0f, 10f), 1e-6);
        assertEquals(0f, FurnaceBrew.score(1f, 1f, 5f, 10f));
        assertEquals(0f, FurnaceBrew.score(1f, 1f, 0f, 0f));
        // Grade thresholds are 0.25, 0.5, 0.75 and 0.95, and the second argument caps the result:
        // 0.95 with cap 1 gives 1.
        assertEquals(-1, FurnaceBrew.grade(0.24f, 3));
        assertEquals(0, FurnaceBrew.grade(0.25f, 3));
        assertEquals(1, FurnaceBrew.grade(0.5f, 3));
        assertEquals(2, FurnaceBrew.grade(0.75f, 3));
        assertEquals(3, FurnaceBrew.grade(0.95f, 3));
        assertEquals(1, FurnaceBrew.grade(0.95f, 1));
        // yield gives 1, 2, 3 and 2 for these four cases.
        assertEquals(1, FurnaceBrew.yield(0, 0.9f));
        assertEquals(2, FurnaceBrew.yield(1, 0.5f));
        assertEquals(3, FurnaceBrew.yield(4, 0f));
        assertEquals(2, FurnaceBrew.yield(3, 0.1f));
    }

    @Test
    void samplesInBandGainPurityOutOfBandCostByDistanceAndPhasesAdvance() {
        // Two one-second phases at 2f; maxPurity(3) is 2·2 + 5·3.
        FurnaceBrew b = new FurnaceBrew(List.of(new FurnaceBrew.Phase(50, 60, 1f), new FurnaceBrew.Phase(70, 80, 1f)), 2f, 0f, 7L);
        assertEquals(2f * 2f + 5f * 3, b.maxPurity(3), 1e-6);
        // Twenty in-band samples at 55 leave purity 2 and move on to phase 1.
        for (int i = 0; i < 20; i++) b.tick(55f);
        assertEquals(2f, b.purity, 1e-5);
        assertEquals(1, b.phaseIndex());
        // At 60 the second band, 70–80, is 10 below, so impurity grows to 0.25 × 4 × 2 and the
        // brew finishes.
        for (int i = 0; i < 20; i++) b.tick(60f);
        assertEquals(0.25f * 4 * 2f, b.impurity, 1e-5);
        assertTrue(b.done());
        float before = b.purity;
        // Ticking after done changes nothing.
        b.tick(75f);
        assertEquals(before, b.purity);
        FurnaceBrew lifted = new FurnaceBrew(List.of(new FurnaceBrew.Phase(50, 60, 1f)), 1f, 0f, 7L);
        // A lift of 10 lets a heat of 68 count for the 50–60 band, so five ticks gather 0.25
        // purity.
        lifted.setLift(10f);
        for (int i = 0; i < 5; i++) lifted.tick(68f);
        assertEquals(0.25f, lifted.purity, 1e-6);
    }

    @Test
    void restoredBrewContinuesExactlyWhereItLeftOff() {
        FurnaceBrew a = new FurnaceBrew(List.of(new FurnaceBrew.Phase(50, 60, 30f)), 1f, 1f, 42L);
        // After 150 ticks a copy is restored from the snapshot. Both then take the same 200
        // samples and must end with equal snapshots, still unfinished.
        for (int i = 0; i < 150; i++) a.tick(55f);
        FurnaceBrew b = FurnaceBrew.restore(a.snapshot());
        for (int i = 0; i < 200; i++) {
            a.tick(57f);
            b.tick(57f);
        }
        assertEquals(a.snapshot(), b.snapshot());
        assertFalse(a.done());
    }
}
