/*
 * Fixes the scoring rules of the festival contests in ContestRules. Archery rings are scored by
 * offset from the bullseye, and arrow points scale with shooting distance. Lantern runs pay per
 * lantern plus a time bonus. Seeded rivals are generated, and the player's placing among them is
 * computed. Every method is a pure static function of its arguments, so each case is a direct
 * input/output check.
 */
package com.syrobex.murimcraft.settlement.event.pub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ContestRulesTest {

    @Test
    void ringsScoreFromTheBullseyeOutAndNothingPastHalf() {
        // Ring points step down with offset: 0→10, 0.08→7, 0.17→5, 0.27→3, and 0.38 through 0.5
        // give 1. The 0.5 edge still scores, and 0.51 scores nothing.
        assertEquals(10, ContestRules.ring(0.0));
        assertEquals(7, ContestRules.ring(0.08));
        assertEquals(5, ContestRules.ring(0.17));
        assertEquals(3, ContestRules.ring(0.27));
        assertEquals(1, ContestRules.ring(0.38));
        assertEquals(1, ContestRules.ring(0.5));
        assertEquals(0, ContestRules.ring(0.51));
    }

    @Test
    void arrowScalesRingPointsByDistanceOverTwelveClamped() {
        // An offset of 0.1 sits in the 7-point ring. At distance 12 that gives 7, at 24 it doubles
        // to 14, and at 6 the 3.5 becomes 4. A bullseye at distance 100 (about 83) is held to 20.
        // At distance 0 it still earns 1. A miss at 0.9 earns 0 at any distance.
        assertEquals(7, ContestRules.arrow(0.1, 12));
        assertEquals(4, ContestRules.arrow(0.1, 6));
        assertEquals(14, ContestRules.arrow(0.1, 24));
        assertEquals(20, ContestRules.arrow(0.0, 100));
        assertEquals(1, ContestRules.arrow(0.0, 0));
        assertEquals(0, ContestRules.arrow(0.9, 24));
    }

    @Test
    void lanternsPayTenEachAndATimeBonusOnlyWhenAllAreLit() {
        // Five of six lanterns give 5×10=50 and no bonus. Six of six at tick 100 of 1200 adds
        // 2×55: 1100 ticks remain, which matches two points per full 20 ticks left. With 39 ticks
        // left that gives 2. Finishing past the limit gives no bonus. Zero lanterns, or a negative
        // lit count, give 0.
        assertEquals(50, ContestRules.lanterns(5, 6, 100, 1200));
        assertEquals(60 + 2 * 55, ContestRules.lanterns(6, 6, 100, 1200));
        assertEquals(60 + 2, ContestRules.lanterns(6, 6, 1200 - 39, 1200));
        assertEquals(60, ContestRules.lanterns(6, 6, 2000, 1200));
        assertEquals(0, ContestRules.lanterns(0, 0, 0, 1200));
        assertEquals(0, ContestRules.lanterns(-3, 6, 0, 1200));
    }

    @Test
    void rivalsAreRepeatableBestFirstWithDistinctNames() {
        List<String> names = List.of("Wei");
        // The same seed, contest, names and distance must give an equal list. The list has three
        // rivals, best first, with three distinct names even though only one name is supplied.
        List<ContestRules.Rival> a = ContestRules.rivals(5L, ContestRules.Contest.ARCHERY, names, 24);
        assertEquals(a, ContestRules.rivals(5L, ContestRules.Contest.ARCHERY, names, 24));
        assertEquals(3, a.size());
        assertTrue(a.get(0).score() >= a.get(1).score() && a.get(1).score() >= a.get(2).score());
        assertEquals(3, a.stream().map(ContestRules.Rival::name).distinct().count());
        // Archery rival scores scale with distance: 34–66 at distance 24 and 17–33 at 12.
        for (ContestRules.Rival r : a) assertTrue(r.score() >= 34 && r.score() <= 66);
        for (ContestRules.Rival r : ContestRules.rivals(5L, ContestRules.Contest.ARCHERY, names, 12)) {
            assertTrue(r.score() >= 17 && r.score() <= 33);
        }
        // With no names supplied, rivals are called "Rival …". Lantern rivals here all score above
        // 60.
        for (ContestRules.Rival r : ContestRules.rivals(5L, ContestRules.Contest.LANTERNS, List.of(), 0)) {
            assertTrue(r.name().startsWith("Rival "));
            assertTrue(r.score() > 60);
        }
        // A different seed must change the rivals.
        assertNotEquals(ContestRules.rivals(1L, ContestRules.Contest.ARCHERY, names, 24),
                ContestRules.rivals(2L, ContestRules.Contest.ARCHERY, names, 24));
    }

    @Test
    void placeCountsRivalsStrictlyAheadAndTiesGoToThePlayer() {
        // The place is 1 plus the number of rivals strictly ahead. 50 ties a and is 1st, 45 and 40
        // are 2nd, 39 is 3rd, and 0 is 4th.
        List<ContestRules.Rival> rivals = List.of(new ContestRules.Rival("a", 50),
                new ContestRules.Rival("b", 40), new ContestRules.Rival("c", 30));
        assertEquals(1, ContestRules.place(50, rivals));
        assertEquals(2, ContestRules.place(45, rivals));
        assertEquals(2, ContestRules.place(40, rivals));
        assertEquals(3, ContestRules.place(39, rivals));
        assertEquals(4, ContestRules.place(0, rivals));
    }
}
