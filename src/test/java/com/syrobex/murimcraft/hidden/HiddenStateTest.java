/*
 * Checks HiddenState, an immutable record of which hidden sects a player has heard of, passed and
 * must rest from. Every change returns a new state, except when nothing changes, where the same
 * instance comes back.
 */
package com.syrobex.murimcraft.hidden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class HiddenStateTest {
    private static final Identifier A = Identifier.fromNamespaceAndPath("murimcraft", "a");
    private static final Identifier B = Identifier.fromNamespaceAndPath("murimcraft", "b");

    @Test
    void hearAndPassKeepSortedSetsAndForgetOnlyUnpasses() {
        // Hearing B then A still lists A first, because heard is kept sorted. Hearing A again
        // returns the same state.
        HiddenState s = HiddenState.EMPTY.hear(B).hear(A);
        assertEquals(List.of(A, B), s.heard());
        assertSame(s, s.hear(A));
        HiddenState passed = s.pass(A).rest(A, 500L);
        assertTrue(passed.passed(A));
        // forget clears only the pass: A stays heard and its rest time of 500 stays.
        HiddenState forgot = passed.forget(A);
        assertFalse(forgot.passed(A));
        assertTrue(forgot.heard(A));
        assertEquals(500L, forgot.restUntil(A));
        assertSame(forgot, forgot.forget(A));
        // A sect with no rest entry reads 0. A later rest replaces the earlier time rather than
        // keeping the larger one.
        assertEquals(0L, forgot.restUntil(B));
        assertEquals(900L, forgot.rest(A, 900L).restUntil(A));
    }
}
