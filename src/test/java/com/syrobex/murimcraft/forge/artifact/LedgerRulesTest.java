/*
 * Pins the ledger rules with exact numbers: the terms each copy number brings, when a lost copy
 * resurfaces, the day a tick falls on, the translation key for a copy, and the clamped cruelty
 * value.
 */
package com.syrobex.murimcraft.forge.artifact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.forge.artifact.LedgerRules.Sacrifice;
import com.syrobex.murimcraft.forge.artifact.LedgerRules.Terms;
import org.junit.jupiter.api.Test;

class LedgerRulesTest {

    @Test
    void termsByCopyNumber() {
        assertEquals(new Terms(2, Sacrifice.ANY, 1, false, 100, 1.5f), LedgerRules.terms(2, 1, 100, 1f, 0.5f));
        assertEquals(new Terms(3, Sacrifice.MO_YE_ONLY, 2, false, 800, 3.5f), LedgerRules.terms(3, 3, 100, 1f, 0.5f));
        assertEquals(new Terms(5, Sacrifice.NONE, 2, true, 400, 4.5f), LedgerRules.terms(5, 1, 100, 1f, 0.5f));
        Terms first = LedgerRules.terms(0, 0, 100, 1f, 0.5f);
        assertEquals(0, first.copy());
        assertEquals(Sacrifice.ANY, first.sacrifice());
        assertEquals(100, first.price());
        // With 100 as the second argument the price comes out as 1L << 40, well past int range, so
        // the price is held as a long.
        assertEquals(1L << 40, LedgerRules.terms(2, 100, 1, 0f, 0f).price());
    }

    @Test
    void resurfaceDayAndCopyKey() {
        assertTrue(LedgerRules.resurfaceDue(0, 48_000, 2));
        assertFalse(LedgerRules.resurfaceDue(0, 47_999, 2));
        assertTrue(LedgerRules.resurfaceDue(100, 100, 0));
        assertFalse(LedgerRules.resurfaceDue(200, 100, 0));
        assertEquals(-1, LedgerRules.day(-1));
        assertEquals(2, LedgerRules.day(48_000));
        assertEquals("", LedgerRules.copyKey(1));
        assertEquals("murimcraft.artifact.copy.10", LedgerRules.copyKey(10));
        assertEquals("murimcraft.artifact.copy.n", LedgerRules.copyKey(11));
        // Cruelty scales the first value by the second and clamps it into 0 to the third: 3 × 0.5
        // = 1.5, 9 × 0.5 = 4.5 is capped at 2, and −4 × 0.5 = −2 is raised to 0.
        assertEquals(1.5f, LedgerRules.cruelty(3, 0.5f, 2f));
        assertEquals(2f, LedgerRules.cruelty(9, 0.5f, 2f));
        assertEquals(0f, LedgerRules.cruelty(-4, 0.5f, 2f));
    }
}
