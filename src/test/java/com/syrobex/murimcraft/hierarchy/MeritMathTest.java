/*
 * Exercises the merit arithmetic on plain values, so no game world is needed: one-time realm
 * grants gated by a bitmask, kill merit weighted by the realm gap, the kill cooldown check, and
 * the flat-merit path driven by a fixed rule set.
 */
package com.syrobex.murimcraft.hierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class MeritMathTest {
    private static final Hierarchy.KillRules R = Hierarchy.KillRules.DEFAULT;
    /**
     * Built from explicit values so the flat payouts can be read off it: the expected 7 and 3
     * below equal its last two arguments.
     */
    private static final Hierarchy.KillRules FLAT = new Hierarchy.KillRules(10, 8, 12, 4, 1, 100, 7, 3);

    @Test
    void realmGrantOnceWhileBitUnsetAndOnlyInsideTableAndMask() {
        List<Integer> table = List.of(0, 50, -5, 200);
        assertEquals(50, MeritMath.realmGrant(table, 1, 0));
        assertEquals(0, MeritMath.realmGrant(table, 1, MeritMath.maskWith(0, 1)));
        assertEquals(200, MeritMath.realmGrant(table, 3, 0b10));
        // A negative table entry, an index past the end and a negative index all yield 0, not a
        // penalty or an exception.
        assertEquals(0, MeritMath.realmGrant(table, 2, 0));
        assertEquals(0, MeritMath.realmGrant(table, 4, 0));
        assertEquals(0, MeritMath.realmGrant(table, -1, 0));
        assertEquals(0b1010, MeritMath.maskWith(0b10, 3));
        // Bit 31 is left untouched and 5 comes back unchanged, so not every bit position can be
        // recorded.
        assertEquals(5, MeritMath.maskWith(5, 31));
    }

    @Test
    void killMeritWeighsGapEachWayWithMinimum() {
        assertEquals(74, MeritMath.killMerit(R, 3, 5));
        assertEquals(14, MeritMath.killMerit(R, 5, 2));
        assertEquals(1, MeritMath.killMerit(R, 8, 0));
    }

    @Test
    void cooldownAndWhetherAKillPays() {
        // With 0 stored and a window of 100, 99 is still cooling and 100 is not, so the boundary
        // is exclusive; a zero window, or a stored time later than the second argument, never
        // cools.
        assertFalse(MeritMath.onCooldown(null, 10, 100));
        assertTrue(MeritMath.onCooldown(0L, 99, 100));
        assertFalse(MeritMath.onCooldown(0L, 100, 100));
        assertFalse(MeritMath.onCooldown(0L, 5, 0));
        assertFalse(MeritMath.onCooldown(50L, 10, 100));
        assertTrue(MeritMath.killPays(true, false, false, true, null, 0, 100));
        assertFalse(MeritMath.killPays(true, false, true, true, null, 0, 100));
        assertFalse(MeritMath.killPays(true, false, false, false, null, 0, 100));
        assertFalse(MeritMath.killPays(true, false, false, true, 0L, 50, 100));
    }

    @Test
    void flatMeritCommonerRespectsCooldownMonsterAlwaysPays() {
        // The first flag set pays 7 until the cooldown applies, while the fourth flag set pays 3
        // even inside it; a false first flag, a true second flag, or neither of the third and
        // fourth flags pays nothing.
        assertEquals(7, MeritMath.flatKillMerit(FLAT, true, false, true, false, null, 0));
        assertEquals(0, MeritMath.flatKillMerit(FLAT, true, false, true, false, 0L, 50));
        assertEquals(3, MeritMath.flatKillMerit(FLAT, true, false, false, true, 0L, 50));
        assertEquals(0, MeritMath.flatKillMerit(FLAT, false, false, false, true, null, 0));
        assertEquals(0, MeritMath.flatKillMerit(FLAT, true, true, true, true, null, 0));
        assertEquals(0, MeritMath.flatKillMerit(FLAT, true, false, false, false, null, 0));
    }
}
