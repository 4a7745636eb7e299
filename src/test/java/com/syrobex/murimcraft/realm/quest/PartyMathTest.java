/*
 * Checks PartyMath's scaling factor, its scaled counts, and how a reward is split among party
 * members, using fixed inputs and exact expected values.
 */
package com.syrobex.murimcraft.realm.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PartyMathTest {

    @Test
    void scaleGrowsHalfPerExtraMemberAndScaledCountIsAtLeastOne() {
        assertEquals(1.0, PartyMath.scale(0));
        assertEquals(2.0, PartyMath.scale(3));
        assertEquals(5, PartyMath.scaled(3, 2));
        assertEquals(1, PartyMath.scaled(0, 4));
    }

    @Test
    void shareAddsBonusBeforeDividingAndRoundsUpButSoloKeepsAll() {
        assertEquals(125, PartyMath.share(200, 2));
        // The expected values fit a quarter bonus added before the split: 100 becomes 125, and 125
        // over 3 is 41.67, rounded up to 42.
        assertEquals(42, PartyMath.share(100, 3));
        assertEquals(100, PartyMath.share(100, 1));
        assertEquals(-5, PartyMath.share(-5, 3));
    }
}
