/*
 * Tests RefineRules' pure decisions against one fixed Refining row R: which refusal check returns
 * first, when ascends allows a rise, the famous quality cap, the durability rescale and the
 * reforge fee.
 */
package com.syrobex.murimcraft.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.forge.ForgeGrade.Grade;
import com.syrobex.murimcraft.forge.ForgeGrade.Quality;
import com.syrobex.murimcraft.forge.RefineRules.Refusal;
import java.util.List;
import org.junit.jupiter.api.Test;

class RefineRulesTest {
    private static final ForgeRules.Refining R = new ForgeRules.Refining(12, 2f, 2f, 5, 3, Quality.MID, 0.5f, 8, 100, 0.3f);

    @Test
    void checkRefusesInFixedOrder() {
        // Refusals come in the order GRADE, RANK, CORE, REALM, ELEMENT, QI: each case satisfies
        // the earlier checks and fails only the next, and DIVINE is refused on grade even with
        // every other argument satisfied.
        assertEquals(Refusal.GRADE, RefineRules.check(Grade.FINE, 0, -1, false, 0, 9, R));
        assertEquals(Refusal.GRADE, RefineRules.check(Grade.DIVINE, 9, 9, true, 99, 9, R));
        assertEquals(Refusal.RANK, RefineRules.check(Grade.TREASURE, 3, -1, false, 0, 9, R));
        // Raising the third argument from -1 to 4 turns a CORE refusal into REALM, and 5 moves on
        // to ELEMENT.
        assertEquals(Refusal.CORE, RefineRules.check(Grade.FAMOUS, 4, -1, false, 0, 9, R));
        assertEquals(Refusal.REALM, RefineRules.check(Grade.FAMOUS, 4, 4, false, 0, 9, R));
        assertEquals(Refusal.ELEMENT, RefineRules.check(Grade.FAMOUS, 4, 5, false, 0, 9, R));
        // 8.9 qi against 9 is refused, while exactly 9 passes.
        assertEquals(Refusal.QI, RefineRules.check(Grade.FAMOUS, 4, 5, true, 8.9f, 9, R));
        assertEquals(Refusal.OK, RefineRules.check(Grade.TREASURE, 4, 5, true, 9, 9, R));
    }

    @Test
    void ascendsOnlyTreasureWithEveryCondition() {
        List<Grade> famous = List.of(Grade.COMMON, Grade.FAMOUS);
        // Each false case changes one argument of the passing call: the grade, rank 5 to 4, a list
        // without FAMOUS, the flag, or 3 to 2.
        assertTrue(RefineRules.ascends(Grade.TREASURE, 5, famous, true, 3, R));
        assertFalse(RefineRules.ascends(Grade.FAMOUS, 5, famous, true, 3, R));
        assertFalse(RefineRules.ascends(Grade.TREASURE, 4, famous, true, 3, R));
        assertFalse(RefineRules.ascends(Grade.TREASURE, 5, List.of(Grade.TREASURE), true, 3, R));
        assertFalse(RefineRules.ascends(Grade.TREASURE, 5, famous, false, 3, R));
        assertFalse(RefineRules.ascends(Grade.TREASURE, 5, famous, true, 2, R));
    }

    @Test
    void famousQualityCapDurabilityRescaleAndReforgeFee() {
        // HIGH is capped at R's MID, while LOW is left as it is.
        assertEquals(Quality.MID, RefineRules.famousQuality(Quality.HIGH, R));
        assertEquals(Quality.LOW, RefineRules.famousQuality(Quality.LOW, R));
        // 200 × 15 / 10 gives 300; an old value of 0 leaves 200 unchanged, and 1 × 1 / 100 is held
        // at 1 rather than falling to 0.
        assertEquals(300, RefineRules.rescaledDurability(200, 10f, 15f));
        assertEquals(200, RefineRules.rescaledDurability(200, 0f, 15f));
        assertEquals(1, RefineRules.rescaledDurability(1, 100f, 1f));
        // 7 × 0.3 = 2.1 is charged as 3, a zero rate still costs 1 when the first argument is not
        // zero, and a zero first argument costs nothing.
        assertEquals(3, RefineRules.reforgeTaels(7, 0.3f));
        assertEquals(1, RefineRules.reforgeTaels(7, 0f));
        assertEquals(0, RefineRules.reforgeTaels(0, 0.3f));
    }
}
