/*
 * Tests SpreadMemo. answer caches one boolean per tag and key, mix folds a long and three ints
 * into such a key, and a lookup made while the same pair is still being computed answers false.
 * Each case below uses a tag or key not used before, so earlier answers cannot leak into it.
 */
package com.syrobex.murimcraft.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SpreadMemoTest {

    @Test
    void answersAreComputedOncePerTagAndKeyAndReentryAnswersFalse() {
        AtomicInteger calls = new AtomicInteger();
        long key = SpreadMemo.mix(1L, 2, 3, 4);
        // The second call under tag 7 returns the cached false and never runs its supplier, so
        // calls stays at 1.
        assertFalse(SpreadMemo.answer(null, 7, key, () -> { calls.incrementAndGet(); return false; }));
        assertFalse(SpreadMemo.answer(null, 7, key, () -> { calls.incrementAndGet(); return true; }));
        assertEquals(1, calls.get());
        // The same key under a new tag is computed afresh.
        assertTrue(SpreadMemo.answer(null, 8, key, () -> true));
        // Swapping the last two ints changes the mixed key, so the order of arguments matters.
        long other = SpreadMemo.mix(1L, 2, 4, 3);
        assertNotEquals(key, other);
        boolean[] inner = new boolean[1];
        // While the supplier for tag 9 and key other is still running, a nested lookup of the same
        // pair returns false instead of recursing.
        assertTrue(SpreadMemo.answer(null, 9, other, () -> {
            inner[0] = SpreadMemo.answer(null, 9, other, () -> true);
            return true;
        }));
        assertFalse(inner[0]);
    }
}
