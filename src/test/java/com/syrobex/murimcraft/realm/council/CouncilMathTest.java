/*
 * Checks the council's arithmetic: how votes are tallied, each elder's seeded temper, loyalty as
 * an elder sees it, and the lean behind a rule vote on war or on a decree. One Ai rule set serves
 * every case, so results turn on the Mood fields alone.
 */
package com.syrobex.murimcraft.realm.council;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.realm.council.CouncilMath.Mood;
import com.syrobex.murimcraft.realm.council.CouncilMath.Verdict;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class CouncilMathTest {
    // temper 0 so the elder's view equals the realm's loyalty
    private static final CouncilRules.Ai AI = new CouncilRules.Ai(100, 50, 40, 0, 70, 30, 500);
    private static final UUID ELDER = new UUID(3, 4);

    @Test
    void tallyNeedsStrictMajorityFailsAtHalfAgainstAndExpiryNeedsMoreYes() {
        // With no seats a motion passes at once; three yes of five seats is a strict majority.
        assertEquals(Verdict.PASSED, CouncilMath.tally(0, 0, 0, false));
        assertEquals(Verdict.PASSED, CouncilMath.tally(3, 0, 5, false));
        // Two yes of four is only half, so the motion stays open.
        assertEquals(Verdict.OPEN, CouncilMath.tally(2, 1, 4, false));
        // Two no of four is half against, which is enough to fail.
        assertEquals(Verdict.FAILED, CouncilMath.tally(0, 2, 4, false));
        // At expiry, two yes against one no passes, while a one-one tie fails.
        assertEquals(Verdict.PASSED, CouncilMath.tally(2, 1, 5, true));
        assertEquals(Verdict.FAILED, CouncilMath.tally(1, 1, 5, true));
    }

    @Test
    void temperIsStableAndWithinBounds() {
        assertEquals(0, CouncilMath.temper(ELDER, 0));
        // Twenty ids with bound 2 each give a temper from -2 to 2.
        for (long i = 0; i < 20; i++) {
            int t = CouncilMath.temper(new UUID(i, i * 7), 2);
            assertTrue(t >= -2 && t <= 2);
        }
        // npcId gives the same id for the same realm and name.
        assertEquals(CouncilMath.npcId("r", "Wang"), CouncilMath.npcId("r", "Wang"));
        // A mood loyalty of 140 reads as 100.
        assertEquals(100, CouncilMath.loyalty(new Mood(false, 140, 0, 0, false, 0), ELDER, AI));
    }

    @Test
    void warLeanWeighsStandingWarTreasuryUnrestLoyaltyAndMerit() {
        // Loyalty 50 with the other war fields neutral leans 1.
        assertEquals(1, CouncilMath.lean(true, new Mood(false, 50, 100, 0, false, 0), ELDER, AI));
        // A true first field with loyalty 20 and 99 in the third field drops the lean to -4.
        assertEquals(-4, CouncilMath.lean(true, new Mood(true, 20, 99, 0, false, 0), ELDER, AI));
        // Loyalty 70 with 500 in the last field raises it to 3.
        assertEquals(3, CouncilMath.lean(true, new Mood(false, 70, 100, 0, false, 500), ELDER, AI));
    }

    @Test
    void decreeLeanWeighsNeedAndWhatStaysAfterPriceAndZeroLeanVotesNo() {
        // Moving the fourth field from 50 to 51 turns lean 1 into 0.
        assertEquals(1, CouncilMath.lean(false, new Mood(false, 50, 100, 50, true, 0), ELDER, AI));
        assertEquals(0, CouncilMath.lean(false, new Mood(false, 50, 100, 51, true, 0), ELDER, AI));
        // A zero lean votes no and a lean of 1 votes yes.
        assertFalse(CouncilMath.ruleVote(false, new Mood(false, 50, 100, 51, true, 0), ELDER, AI));
        assertTrue(CouncilMath.ruleVote(false, new Mood(false, 50, 100, 50, true, 0), ELDER, AI));
        // With the last Ai number set to 0 and no need, the decree lean is 0.
        assertEquals(0, CouncilMath.lean(false, new Mood(false, 50, 100, 0, false, 0), ELDER,
                new CouncilRules.Ai(100, 50, 40, 0, 70, 30, 0)));
    }
}
