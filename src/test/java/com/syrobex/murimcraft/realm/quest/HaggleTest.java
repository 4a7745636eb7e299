/*
 * Checks the haggling numbers: patience from rank and standing within bounds, the chance a push
 * sours a deal, and the pay after pushes or a soured deal.
 */
package com.syrobex.murimcraft.realm.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HaggleTest {

    @Test
    void patienceGrowsWithRankAndStandingWithinBounds() {
        assertEquals(5, Haggle.patience(3, 5));
        // Low rank and negative standing floor patience at 2, and high values cap it at 6.
        assertEquals(2, Haggle.patience(0, -3));
        assertEquals(6, Haggle.patience(20, 2));
    }

    @Test
    void sourChanceRisesWithPushesAndIsCertainPastPatience() {
        // No push never sours, and five pushes past patience 4 always do.
        assertEquals(0.0, Haggle.sourChance(0, 4));
        assertEquals(0.324, Haggle.sourChance(3, 4), 1e-9);
        assertEquals(1.0, Haggle.sourChance(5, 4));
        assertTrue(Haggle.sours(5, 4, 123L));
        assertFalse(Haggle.sours(0, 4, 123L));
        // The same seed gives the same outcome.
        assertEquals(Haggle.sours(3, 4, 99L), Haggle.sours(3, 4, 99L));
    }

    @Test
    void payRisesPerPushAndSouredPaysFourFifths() {
        // Three pushes raise 50 to 65, and negative pushes leave it at 50.
        assertEquals(65, Haggle.pay(50, 3));
        assertEquals(50, Haggle.pay(50, -2));
        // A soured deal pays four fifths: 50 becomes 40.
        assertEquals(40, Haggle.soured(50));
    }
}
