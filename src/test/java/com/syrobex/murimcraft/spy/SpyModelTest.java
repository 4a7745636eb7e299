/*
 * Checks SpyModel's numbers. Risk comes from cover, watchers and exposure. The notice band is
 * three times the risk, capped. A deterministic roll per agent and step is judged against those
 * bands, and band rounds to a step.
 */
package com.syrobex.murimcraft.spy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpyModelTest {

    @Test
    void riskFallsWithCoverRisesWithWatchersAndTriplesWhenExposed() {
        // Cover 60 with 2 watchers gives 24, and exposure triples it to 72. Full cover of 100
        // gives 0 even with 50 watchers. Negative inputs act like zeros. Risk is capped at 1000.
        // notice(24)=72, notice(500) caps at 1000, and notice(-5) becomes 0.
        assertEquals(24, SpyModel.risk(60, 2, false));
        assertEquals(72, SpyModel.risk(60, 2, true));
        assertEquals(0, SpyModel.risk(100, 50, true));
        assertEquals(SpyModel.risk(0, 0, false), SpyModel.risk(-20, -3, false));
        assertEquals(1000, SpyModel.risk(0, 1000, true));
        assertEquals(72, SpyModel.notice(24));
        assertEquals(1000, SpyModel.notice(500));
        assertEquals(0, SpyModel.notice(-5));
    }

    @Test
    void verdictsFollowTheRollAgainstTheRiskAndNoticeBands() {
        // For risk 100, the roll mod 1000 below 100 is CAUGHT, below 300 (notice of 100) is
        // NOTICED, and anything else is CLEAR. Risk 1000 always catches and risk 0 never does.
        for (long step = 0; step < 200; step++) {
            int r = (int) Math.floorMod(SpyModel.roll("agent", step), 1000L);
            SpyModel.Verdict v = SpyModel.judge("agent", step, 100);
            assertEquals(r < 100 ? SpyModel.Verdict.CAUGHT : r < 300 ? SpyModel.Verdict.NOTICED : SpyModel.Verdict.CLEAR, v);
        }
        assertEquals(SpyModel.Verdict.CAUGHT, SpyModel.judge("x", 1, 1000));
        assertEquals(SpyModel.Verdict.CLEAR, SpyModel.judge("x", 1, 0));
        assertEquals(SpyModel.roll("a", 5), SpyModel.roll("a", 5));
        assertTrue(SpyModel.Verdict.NOTICED.seen() && !SpyModel.Verdict.NOTICED.caught());
    }

    @Test
    void bandRoundsToTheNearestMultiple() {
        // Rounds to the nearest multiple, with halves going up: 1250 becomes 1300. A step of 0
        // returns the value unchanged.
        assertEquals(1200, SpyModel.band(1234, 100));
        assertEquals(1300, SpyModel.band(1250, 100));
        assertEquals(1234, SpyModel.band(1234, 0));
    }
}
