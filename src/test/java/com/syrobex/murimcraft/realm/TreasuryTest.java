/*
 * Checks that the treasury holds taels and food in thousandths. Whole-unit readers floor, income
 * drops non-positive amounts, pay clamps to the balance, spend is all or nothing, and a food
 * deficit stops at zero and returns the shortfall.
 */
package com.syrobex.murimcraft.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TreasuryTest {

    @Test
    void wholeUnitsFloorAndIncomeIgnoresNonPositive() {
        // of takes whole units, so 3 taels is held as 3000.
        Treasury t = Treasury.of(3, 7);
        assertEquals(3000, t.taelsMilli());
        // -1500 thousandths of food floors to -2, not -1.
        assertEquals(-2, new Treasury(0, -1500).food());
        assertEquals(2, new Treasury(2999, 0).taels());
        // Negative and zero income leave the balance unchanged.
        t.addTaels(-500);
        t.addTaels(0);
        assertEquals(3000, t.taelsMilli());
    }

    @Test
    void payClampsToBalanceSpendIsAllOrNothing() {
        Treasury t = new Treasury(800, 0);
        assertEquals(0, t.payTaels(-5));
        // Asking 1000 of 800 pays out the 800 held.
        assertEquals(800, t.payTaels(1000));
        assertEquals(0, t.taelsMilli());
        Treasury s = new Treasury(800, 0);
        // Spending more than held or a negative sum fails and leaves the 800 untouched.
        assertFalse(s.spendTaels(801));
        assertFalse(s.spendTaels(-1));
        assertEquals(800, s.taelsMilli());
        assertTrue(s.spendTaels(800));
        assertEquals(0, s.taelsMilli());
    }

    @Test
    void foodDeficitClampsToZeroAndReturnsShortfall() {
        Treasury t = new Treasury(0, 500);
        assertEquals(0, t.changeFood(-200));
        assertEquals(300, t.foodMilli());
        // Taking 800 from the 300 left empties the stock and returns the 500 unmet.
        assertEquals(500, t.changeFood(-800));
        assertEquals(0, t.foodMilli());
    }
}
