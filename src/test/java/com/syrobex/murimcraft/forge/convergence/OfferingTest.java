/*
 * Checks Offering.valid against its rules: the number of conditions must fit what the kind allows,
 * none may repeat, and each must be one the kind can cover.
 */
package com.syrobex.murimcraft.forge.convergence;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OfferingTest {

    @Test
    void validNeedsCountWithinKindMaxNoRepeatAndCoverableConditions() {
        // MO_YE_LEAP accepts two conditions but not zero, a repeated FIRE, or HEART. COMPANION
        // accepts BODY alone but not two conditions. TWO_HEARTS cannot cover MOUNTAIN.
        assertTrue(Offering.of(Offering.Kind.MO_YE_LEAP, ConvergenceCondition.MOUNTAIN, ConvergenceCondition.BODY).valid());
        assertFalse(Offering.of(Offering.Kind.MO_YE_LEAP).valid());
        assertFalse(Offering.of(Offering.Kind.MO_YE_LEAP, ConvergenceCondition.FIRE, ConvergenceCondition.FIRE).valid());
        assertFalse(Offering.of(Offering.Kind.MO_YE_LEAP, ConvergenceCondition.HEART).valid());
        assertFalse(Offering.of(Offering.Kind.COMPANION, ConvergenceCondition.FIRE, ConvergenceCondition.BODY).valid());
        assertTrue(Offering.of(Offering.Kind.COMPANION, ConvergenceCondition.BODY).valid());
        assertFalse(Offering.of(Offering.Kind.TWO_HEARTS, ConvergenceCondition.MOUNTAIN).valid());
    }
}
