/*
 * Checks WallState as an immutable tally. forRealm starts a new tally, the with-methods step
 * through rivals, seclusion and faced players, and the constructor clamps negative or NaN counts
 * to zero.
 */
package com.syrobex.murimcraft.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class WallStateTest {

    @Test
    void newRealmStartsAFreshTallyKeepingOnlyDrawnRivals() {
        WallState s = WallState.EMPTY.withWon().withSeclusion(30).withRival(new WallState.Rival("Li", "wudang", false))
                .withFaced(new UUID(1, 2)).withPlundered(5f);
        // forRealm(0) returns the same instance; forRealm(1) keeps only the drawn count 1 and sets
        // the first component to 1, clearing everything else.
        assertSame(s, s.forRealm(0));
        assertEquals(new WallState(1, false, 0, false, Optional.empty(), false, 1, List.of(), 0f), s.forRealm(1));
    }

    @Test
    void tallyStepsCountDrawsMarkRivalDeadResetSeclusionAndFaceEachOnce() {
        // Each withRival adds one to drawn and replaces the current rival, so Wang is the one
        // withRivalBeaten marks as beaten.
        WallState s = WallState.EMPTY.withRival(new WallState.Rival("Li", "wudang", false))
                .withRival(new WallState.Rival("Wang", "emei", false)).withRivalBeaten();
        assertEquals(2, s.drawn());
        assertTrue(s.rivalBeaten());
        assertEquals(new WallState.Rival("Wang", "emei", true), s.rival().orElseThrow());
        // withSecluded resets the seclusion count from 100 to 0.
        WallState done = s.withSeclusion(100).withSecluded();
        assertEquals(0, done.seclusion());
        assertTrue(done.secluded());
        // Facing the same UUID twice records it only once.
        assertEquals(1, s.withFaced(new UUID(1, 2)).withFaced(new UUID(1, 2)).faced().size());
        assertEquals(0f, s.withPlundered(Float.NaN).plundered());
        // Negative counts given to the constructor are clamped to 0.
        assertEquals(0, new WallState(0, false, -4, false, Optional.empty(), false, -2, List.of(), -1f).drawn());
    }
}
