/*
 * Pins down the value rules of alchemist mastery: rank lookup from points, capped bonuses, the
 * known-recipe set, the canon bitmask, and the points earned from brews and discoveries. Each test
 * starts from AlchemistMastery.EMPTY or the constructor. It checks that every update returns a new
 * value, or the same instance when nothing changes.
 */
package com.syrobex.murimcraft.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class AlchemistMasteryTest {

    @Test
    void ranksFromPointThresholdsAndBonusesCap() {
        // A negative total still maps to the lowest rank. pointsFor(99) gives the same 1500 that
        // rankFor treats as the KING threshold.
        assertEquals(AlchemistMastery.APPRENTICE, AlchemistMastery.rankFor(-5));
        assertEquals(AlchemistMastery.REFINER, AlchemistMastery.rankFor(50));
        assertEquals(AlchemistMastery.GRAND, AlchemistMastery.rankFor(700));
        assertEquals(AlchemistMastery.KING, AlchemistMastery.rankFor(1500));
        assertEquals(1500, AlchemistMastery.pointsFor(99));
        // masteryBonus is 0.1 at 600 points and stops at 0.25 even at 9000. A familiarity of 10 on
        // one pill also gives exactly 0.25.
        assertEquals(0.1f, new AlchemistMastery(600, Set.of(), Map.of()).masteryBonus(), 1e-6);
        assertEquals(0.25f, new AlchemistMastery(9000, Set.of(), Map.of()).masteryBonus());
        assertEquals(0.25f, new AlchemistMastery(0, Set.of(), Map.of("p", 10)).familiarityBonus("p"), 1e-6);
        // Both limits are needed: the first argument must reach 3 and the points must reach 1500.
        // Dropping either by one makes the result false.
        assertTrue(AlchemistMastery.patterned(3, 1500, 0.05f));
        assertFalse(AlchemistMastery.patterned(2, 1500, 0.05f));
        assertFalse(AlchemistMastery.patterned(3, 1499, 0.05f));
    }

    @Test
    void starterRecipesAreKnownWithoutBeingStored() {
        AlchemistMastery m = AlchemistMastery.EMPTY;
        // A starter recipe is known on an empty state, yet learning it returns the same instance.
        // Learning "x" leaves known() holding only "x", so starters never enter the stored set.
        assertTrue(m.knows("detox_pill"));
        assertSame(m, m.learn("detox_pill"));
        assertEquals(Set.of("x"), m.learn("x").known());
        // 0x20 | 31 sets the six low bits and completes the canon; 15 sets only the four low bits
        // and does not.
        assertTrue(m.withCanon(0x20 | 31).canonComplete());
        assertFalse(m.withCanon(15).canonComplete());
    }

    @Test
    void brewPointsRaiseFamiliarityAndBestOnSuccessOnly() {
        AlchemistMastery m = AlchemistMastery.EMPTY;
        // A grade 2 brew at 3 is worth 19 points. Grade -1 counts as a failure and pays
        // FAILURE_POINTS instead.
        assertEquals(19, m.pointsForBrew("p", 3, 2));
        assertEquals(AlchemistMastery.FAILURE_POINTS, m.pointsForBrew("p", 3, -1));
        AlchemistMastery once = m.afterBrew("p", 3, 2);
        assertEquals(19, once.points());
        assertEquals(1, once.familiarityOf("p"));
        assertEquals(2, once.bestOf("p"));
        // A second success at the lower grade 1 adds 6 points but leaves the best at 2, so the
        // best only rises.
        AlchemistMastery twice = once.afterBrew("p", 3, 1);
        assertEquals(19 + 6, twice.points());
        assertEquals(2, twice.bestOf("p"));
        // A failure after the first brew moves points from 19 to 20 but leaves familiarity at 1.
        AlchemistMastery failed = once.afterBrew("p", 3, -1);
        assertEquals(20, failed.points());
        assertEquals(1, failed.familiarityOf("p"));
        // With the extra 0.01 argument, a grade 0 brew still adds 1 point, while a failure from an
        // empty state adds none.
        assertEquals(1, once.afterBrew("p", 1, 0, 0.01f).points() - once.points());
        assertEquals(0, m.afterBrew("p", 1, -1, 0.01f).points());
        // Grade 9 is recorded as a best of 4.
        assertEquals(4, m.afterBrew("p", 1, 9).bestOf("p"));
    }

    @Test
    void discoveringNewNaturesPaysPerNewOneAndSameInstanceWhenNoneNew() {
        // "hot" appears twice but pays once, so two new natures at 5 each give 10.
        AlchemistMastery m = AlchemistMastery.EMPTY.discover(List.of("hot", "cold", "hot"), 5);
        assertEquals(10, m.points());
        assertSame(m, m.discover(List.of("cold"), 5));
        // Point totals are capped at 1,000,000.
        assertEquals(1_000_000, m.withPoints(2_000_000).points());
    }
}
