/*
 * Pins down the arithmetic in TournamentRules by calling its static methods with fixed numbers.
 * The three areas are the opponent realm chosen for a round from an offset table, the yield check
 * that counts a hit still to land, the per-hit damage cap, and the decision on points when no one
 * yields. No state is shared between tests.
 */
package com.syrobex.murimcraft.settlement.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TournamentRulesTest {

    @Test
    void opponentRealmFollowsTheRoundOffsetCappedTwoAboveAndAtNine() {
        // With entrant realm 4, round 1 reads the first offset (-1) to give 3, and round 0 gives
        // the same. Round 3 gives 4+1=5. Round 4 gives 4+3=7, which is held to two above the
        // entrant, so 6. Realm 8 at round 4 is held at 9, realm 0 minus 1 stays at 0, and an empty
        // table leaves the realm unchanged.
        int[] offsets = {-1, 0, 1, 3};
        assertEquals(3, TournamentRules.opponentRealm(4, 1, offsets));
        assertEquals(3, TournamentRules.opponentRealm(4, 0, offsets));
        assertEquals(5, TournamentRules.opponentRealm(4, 3, offsets));
        assertEquals(6, TournamentRules.opponentRealm(4, 4, offsets));
        assertEquals(6, TournamentRules.opponentRealm(4, 9, offsets));
        assertEquals(9, TournamentRules.opponentRealm(8, 4, offsets));
        assertEquals(0, TournamentRules.opponentRealm(0, 1, offsets));
        assertEquals(4, TournamentRules.opponentRealm(4, 1, new int[0]));
    }

    @Test
    void yieldingCountsThePendingHitAndHitsAreCapped() {
        // The hit still to land is subtracted first: 40-11 leaves 29 of 100, and the opponent
        // yields; 40-9 leaves 31, and it does not. The entrant already yields at 20 of 100 with no
        // hit pending. A hit of 80 against a maximum of 100 is cut to 35, while 20 passes through.
        assertTrue(TournamentRules.yields(40, 100, 11, TournamentRules.OPPONENT_YIELD));
        assertFalse(TournamentRules.yields(40, 100, 9, TournamentRules.OPPONENT_YIELD));
        assertTrue(TournamentRules.yields(20, 100, 0, TournamentRules.ENTRANT_YIELD));
        assertEquals(35f, TournamentRules.capped(80, 100), 1e-4);
        assertEquals(20f, TournamentRules.capped(20, 100), 1e-4);
    }

    @Test
    void pointsCompareHealthSharesAndATieGoesToTheEntrant() {
        // Health is compared as a share of maximum. 50/100 and 100/200 are both 0.5, and that tie
        // goes to the entrant. 49/100 loses. 60/200 (0.3) beats 20/100 (0.2). All-zero inputs
        // still count as an entrant win.
        assertTrue(TournamentRules.entrantWinsOnPoints(50, 100, 100, 200));
        assertFalse(TournamentRules.entrantWinsOnPoints(49, 100, 100, 200));
        assertTrue(TournamentRules.entrantWinsOnPoints(60, 200, 20, 100));
        assertTrue(TournamentRules.entrantWinsOnPoints(0, 0, 0, 0));
    }
}
