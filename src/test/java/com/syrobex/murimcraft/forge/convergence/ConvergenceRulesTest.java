/*
 * Exercises the convergence rules as pure functions. It covers the price multiplier and its
 * rounding, the sacrifice and melting rules for each copy, how offerings cover dark conditions,
 * the order in which a night is refused, and the dipper star pattern. Every case uses the same
 * fixed tuning P, whose fourteen values are named above it, so each expected number can be traced
 * by hand.
 */
package com.syrobex.murimcraft.forge.convergence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.forge.artifact.LedgerRules.Sacrifice;
import com.syrobex.murimcraft.forge.convergence.ConvergenceCondition;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ConvergenceRulesTest {
    // hearts 4, leap 1, years 1, perDivine 0.5, gradeGap 0.1, poor 0.2, below 0.1, heaven 0.3, companion 0.2,
    // held 0.2, second 0.1, min 0.5, max 3, page 0.25
    private static final ConvergenceTuning.Price P = new ConvergenceTuning.Price(
            4, 1, 1, 0.5f, 0.1f, 0.2f, 0.1f, 0.3f, 0.2f, 0.2f, 0.1f, 0.5f, 3f, 0.25f);

    /**
     * Every condition starts LIT and the ones passed in are then set DARK. The EnumMap holds each
     * condition once, so the second put overwrites the first.
     */
    private static Map<ConvergenceCondition, Light> allLitBut(ConvergenceCondition... dark) {
        EnumMap<ConvergenceCondition, Light> m = new EnumMap<>(ConvergenceCondition.class);
        for (ConvergenceCondition c : ConvergenceCondition.values()) m.put(c, Light.LIT);
        for (ConvergenceCondition c : dark) m.put(c, Light.DARK);
        return m;
    }

    @Test
    void multiplierWeighsEachTermAndClampsToTunedBounds() {
        assertEquals(2f, ConvergenceRules.multiplier(P, new ConvergenceRules.Night(3, 5, false, 5, false, false, false, false)), 1e-6);
        assertEquals(1.5f, ConvergenceRules.multiplier(P, new ConvergenceRules.Night(1, 3, true, 4, false, false, false, false)), 1e-6);
        // 0.5 and 3 are the tuned min and max in P, so these two nights show the clamp at each
        // end.
        assertEquals(0.5f, ConvergenceRules.multiplier(P, new ConvergenceRules.Night(1, 5, false, 5, true, true, true, true, true)), 1e-6);
        assertEquals(3f, ConvergenceRules.multiplier(P, new ConvergenceRules.Night(20, 0, true, 0, false, false, false, false)), 1e-6);
    }

    @Test
    void priceRoundsHeartsToEvenAndLeapToHalves() {
        // At a multiplier of 1.3, the base 4 hearts become 5.2 and round to the even count 6. The
        // base leap of 1 becomes 1.3 and goes to the nearest half, 1.5. Companion years stay
        // unrounded at 1.3.
        ConvergenceRules.Price p = ConvergenceRules.price(P, new ConvergenceRules.Night(1, 2, false, 5, false, false, false, false));
        assertEquals(1.3f, p.multiplier(), 1e-6);
        assertEquals(6, p.hearts());
        assertEquals(1.5f, p.leapStages());
        assertEquals(1.3f, p.companionYears(), 1e-6);
        // At the 0.5 floor, 4 hearts give exactly 2 and a leap of 1 gives exactly 0.5, so no
        // rounding applies.
        ConvergenceRules.Price low = ConvergenceRules.price(P, new ConvergenceRules.Night(1, 5, false, 5, true, true, true, true, true));
        assertEquals(2, low.hearts());
        assertEquals(0.5f, low.leapStages());
    }

    @Test
    void sacrificeHeartsAndMeltingByCopy() {
        // Copy 2 allows any sacrifice, copy 3 only MO_YE_ONLY, and copy 4 none. Copy 2 needs 1
        // heart metal and copy 3 needs 2. Copy 4 is the first of these shown to melt a famous
        // blade.
        assertEquals(Sacrifice.ANY, ConvergenceRules.sacrifice(2));
        assertEquals(Sacrifice.MO_YE_ONLY, ConvergenceRules.sacrifice(3));
        assertEquals(Sacrifice.NONE, ConvergenceRules.sacrifice(4));
        assertEquals(1, ConvergenceRules.heartMetals(2));
        assertEquals(2, ConvergenceRules.heartMetals(3));
        assertFalse(ConvergenceRules.famousMelted(3));
        assertTrue(ConvergenceRules.famousMelted(4));
    }

    @Test
    void coverKeepsLitAndPaysOnlyDarkConditions() {
        // The world map holds only STREAM as LIT and FIRE as PAID, and the offering names both.
        // Cover leaves those two as they were and reports HEART, absent from the map, as DARK.
        Map<ConvergenceCondition, Light> world = Map.of(ConvergenceCondition.STREAM, Light.LIT, ConvergenceCondition.FIRE, Light.PAID);
        EnumMap<ConvergenceCondition, Light> out = ConvergenceRules.cover(world,
                List.of(Offering.of(Offering.Kind.MO_YE_LEAP, ConvergenceCondition.STREAM, ConvergenceCondition.FIRE)));
        assertEquals(Light.LIT, out.get(ConvergenceCondition.STREAM));
        assertEquals(Light.PAID, out.get(ConvergenceCondition.FIRE));
        assertEquals(Light.DARK, out.get(ConvergenceCondition.HEART));
    }

    @Test
    void allowedChecksOfferingsThenHeartThenEveryCondition() {
        assertTrue(ConvergenceRules.allowed(allLitBut(), List.of(), 2).ok());
        Offering twoHearts = Offering.of(Offering.Kind.TWO_HEARTS, ConvergenceCondition.STREAM);
        // A TWO_HEARTS offering for the only dark condition, STREAM, is accepted at copy 2.
        assertTrue(ConvergenceRules.allowed(allLitBut(ConvergenceCondition.STREAM), List.of(twoHearts), 2).ok());
        // The refusals are checked in turn. A TWO_HEARTS offering naming FIRE is refused on the
        // offering itself. Copy 4 refuses any sacrifice, and copy 3 refuses all but Mo Ye ones. An
        // offering over a lit condition is refused, and so is the same offering twice.
        assertEquals("murimcraft.convergence.refuse.offering",
                ConvergenceRules.allowed(allLitBut(ConvergenceCondition.FIRE),
                        List.of(Offering.of(Offering.Kind.TWO_HEARTS, ConvergenceCondition.FIRE)), 2).reason());
        assertEquals("murimcraft.convergence.refuse.no_sacrifice",
                ConvergenceRules.allowed(allLitBut(ConvergenceCondition.STREAM), List.of(twoHearts), 4).reason());
        assertEquals("murimcraft.convergence.refuse.mo_ye_only",
                ConvergenceRules.allowed(allLitBut(ConvergenceCondition.STREAM), List.of(twoHearts), 3).reason());
        assertEquals("murimcraft.convergence.refuse.already_lit",
                ConvergenceRules.allowed(allLitBut(), List.of(twoHearts), 2).reason());
        assertEquals("murimcraft.convergence.refuse.paid_twice",
                ConvergenceRules.allowed(allLitBut(ConvergenceCondition.STREAM), List.of(twoHearts, twoHearts), 2).reason());
        // A dark HEART comes back with HEART as the verdict's subject. A different dark condition,
        // BODY here, gives the dark reason with that condition attached.
        ConvergenceRules.Verdict heart = ConvergenceRules.allowed(allLitBut(ConvergenceCondition.HEART), List.of(), 2);
        assertEquals(ConvergenceCondition.HEART, heart.about());
        ConvergenceRules.Verdict dark = ConvergenceRules.allowed(allLitBut(ConvergenceCondition.BODY), List.of(), 2);
        assertEquals("murimcraft.convergence.refuse.dark", dark.reason());
        assertEquals(ConvergenceCondition.BODY, dark.about());
    }

    @Test
    void dipperScalesMirrorsAndTurns() {
        // The dipper returns {x, z} pairs. Its third point is {2, 3} at scale 1. At scale 2 with
        // mirror it becomes {4, −6}, because mirroring flips z. A quarter of +1 turns {2, 3} into
        // {−3, 2}, and −1 turns it into {3, −2}.
        int[][] plain = ConvergenceRules.dipper(1, 0, false);
        assertArrayEquals(new int[] {2, 3}, plain[2]);
        assertArrayEquals(new int[] {4, -6}, ConvergenceRules.dipper(2, 0, true)[2]);
        assertArrayEquals(new int[] {-3, 2}, ConvergenceRules.dipper(1, 1, false)[2]);
        assertArrayEquals(new int[] {3, -2}, ConvergenceRules.dipper(1, -1, false)[2]);
    }
}
