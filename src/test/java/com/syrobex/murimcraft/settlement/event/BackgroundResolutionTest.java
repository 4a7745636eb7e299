/*
 * Checks BackgroundResolution's off-screen fight. exchange runs one round of attackers, defenders
 * and civilians with a given Random and may set an outcome. resolve repeats rounds from a seed and
 * judges any fight still undecided at the end. Fixed seeds make the losses exact or narrowly
 * bounded.
 */
package com.syrobex.murimcraft.settlement.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.settlement.event.BackgroundResolution.Forces;
import com.syrobex.murimcraft.settlement.event.BackgroundResolution.Step;

class BackgroundResolutionTest {

    @Test
    void exchangeKillsAttackersByDefendersAndHitsCiviliansOnlyOnceTheLineIsGone() {
        Step s = BackgroundResolution.exchange(new Forces(200, 4, 10), new Random(1));
        // With 4 defenders, 32 to 34 of the 200 attackers fall in one round, depending on the
        // Random.
        int lost = 200 - s.forces().attackers();
        assertTrue(lost >= 32 && lost <= 34);
        // 200 to 4 is exactly 50:1, not more, so the line keeps all its defenders and the
        // civilians are untouched.
        assertEquals(4, s.forces().defenders());
        assertEquals(10, s.forces().civilians());
        assertNull(s.outcome());
        // more than 50:1 costs the line a body; the last one falling exposes civilians
        Step t = BackgroundResolution.exchange(new Forces(200, 1, 10), new Random(1));
        assertEquals(0, t.forces().defenders());
        // The lone defender falls and civilians drop from 10 to 7, a loss of 3 in that round.
        assertEquals(7, t.forces().civilians());
        Step u = BackgroundResolution.exchange(new Forces(50, 1, 10), new Random(1));
        // At exactly 50:1 the line loses no body.
        assertEquals(1, u.forces().defenders());
    }

    @Test
    void outcomesAreVictoryWhenAttackersFallAndDefeatWhenNobodyIsLeft() {
        // No attackers means victory even with nobody left, while attackers facing no one means
        // defeat.
        assertEquals(EventOutcome.VICTORY, BackgroundResolution.exchange(new Forces(0, 0, 0), new Random(1)).outcome());
        assertEquals(EventOutcome.DEFEAT, BackgroundResolution.exchange(new Forces(5, 0, 0), new Random(1)).outcome());
        assertEquals(EventOutcome.VICTORY, BackgroundResolution.exchange(new Forces(10, 0, 5), new Random(1)).outcome());
        assertEquals(EventOutcome.DEFEAT, BackgroundResolution.exchange(new Forces(100, 0, 2), new Random(1)).outcome());
    }

    @Test
    void resolveIsRepeatableAndAnUndecidedFightIsJudgedAtTheEnd() {
        Forces f = new Forces(100, 4, 20);
        assertEquals(BackgroundResolution.resolve(f, 9L), BackgroundResolution.resolve(f, 9L));
        assertEquals(EventOutcome.VICTORY, BackgroundResolution.resolve(f, 9L).outcome());
        assertEquals(EventOutcome.DEFEAT, BackgroundResolution.resolve(new Forces(400, 2, 20), 9L).outcome());
        // 80 exchanges leave civilians standing: with no defender the defence has not held
        Step swarm = BackgroundResolution.resolve(new Forces(100_000, 0, 300), 3L);
        // 300 less 60 is 240 civilians lost over 80 exchanges, 3 in each.
        assertEquals(60, swarm.forces().civilians());
        assertEquals(EventOutcome.DEFEAT, swarm.outcome());
    }
}
