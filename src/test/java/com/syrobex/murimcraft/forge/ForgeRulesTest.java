/*
 * Checks ForgeRules arithmetic against a small hand-built table: three grade rows, a quality step
 * of 0.1 for damage and 0.2 for durability, and a strain row, plus the built-in Cultivated, Smithy
 * and Refining defaults. None of it touches the game, so each expected number in the first two
 * tests can be traced from RULES alone.
 */
package com.syrobex.murimcraft.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.forge.ForgeGrade.Grade;
import com.syrobex.murimcraft.forge.ForgeGrade.Quality;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ForgeRulesTest {
    /**
     * Rows exist only for COMMON, FINE and TREASURE; FINE's durability base is 0, and TREASURE
     * uses the longer row form with four extra numbers.
     */
    private static final ForgeRules RULES = new ForgeRules(
            Map.of(Grade.COMMON, new ForgeRules.GradeRow(1.0f, 1, 100f, false, false, 0),
                    Grade.FINE, new ForgeRules.GradeRow(1.2f, 2, 0f, false, false, 1),
                    Grade.TREASURE, new ForgeRules.GradeRow(1.5f, 3, 300f, false, false, 2, 1f, 1f, 0f, 0.4f)),
            new ForgeRules.QualityStep(0.1f, 0.2f), new ForgeRules.Strain(5, 20, 5, Grade.FINE),
            null, List.of(), ForgeRules.Smithy.DEFAULT, ForgeRules.Refining.DEFAULT);

    @Test
    void qualityStepsShiftDamageDurabilityAndDevice() {
        // FINE HIGH is 1.2 raised by the 0.1 step to 1.3, and COMMON LOW is 1.0 lowered to 0.9.
        assertEquals(1.3f, RULES.damage(ForgeGrade.of(Grade.FINE, Quality.HIGH)), 1e-6);
        assertEquals(0.9f, RULES.damage(ForgeGrade.of(Grade.COMMON, Quality.LOW)), 1e-6);
        // COMMON's 100 grows by the 0.2 step to 120, while FINE's base of 0 stays 0 at HIGH, so
        // the step scales the base rather than adding to it.
        assertEquals(120f, RULES.durability(ForgeGrade.of(Grade.COMMON, Quality.HIGH)), 1e-4);
        assertEquals(0f, RULES.durability(ForgeGrade.of(Grade.FINE, Quality.HIGH)));
        assertEquals(0.5f, RULES.device(ForgeGrade.of(Grade.TREASURE, Quality.LOW)), 1e-6);
        // DIVINE has no row in RULES but still gives a device value of 1.
        assertEquals(1f, RULES.device(ForgeGrade.of(Grade.DIVINE, Quality.HIGH)));
        assertEquals(2, RULES.slots(Grade.TREASURE));
    }

    @Test
    void strainWearsOverCapacityUntilTheFreeStageAndLowGradesShatter() {
        // For FINE, 2 costs no wear, 3 costs the strain row's 5 and 4 costs its 20; COMMON at 5
        // costs nothing.
        assertEquals(0, RULES.strainWear(Grade.FINE, 2));
        assertEquals(5, RULES.strainWear(Grade.FINE, 3));
        assertEquals(20, RULES.strainWear(Grade.FINE, 4));
        assertEquals(0, RULES.strainWear(Grade.COMMON, 5));
        assertTrue(RULES.shatters(Grade.COMMON));
        assertFalse(RULES.shatters(Grade.FINE));
    }

    @Test
    void realmCapGivesTheHighestCarryableGrade() {
        ForgeRules.Cultivated c = ForgeRules.Cultivated.DEFAULT;
        assertEquals(Grade.FINE, c.realmCap(0));
        assertEquals(Grade.TREASURE, c.realmCap(2));
        assertEquals(Grade.FAMOUS, c.realmCap(4));
        assertEquals(Grade.DIVINE, c.realmCap(9));
        assertEquals(0f, c.qi(Grade.COMMON));
    }

    @Test
    void smithyFoldsBeatAndPourCost() {
        ForgeRules.Smithy s = ForgeRules.Smithy.DEFAULT;
        assertEquals(2, s.foldsFor(1));
        assertEquals(2, s.foldsFor(3));
        assertEquals(4, s.foldsFor(5));
        int on = 0;
        for (long t = 100; t < 116; t++) if (s.onBeat(t, 100)) on++;
        // From tick 100 through 115 the default smithy counts 7 beat ticks; tick 99, before the
        // start, also counts, and tick 108 is off the beat at phase 0.5.
        assertEquals(7, on);
        assertTrue(s.onBeat(99, 100));
        assertFalse(s.onBeat(108, 100));
        assertEquals(0.5f, s.beatPhase(108, 100));
        // A pour costs 4 when the flag is true and 2 when it is false.
        assertEquals(4f, ForgeRules.Refining.DEFAULT.pourCost(true));
        assertEquals(2f, ForgeRules.Refining.DEFAULT.pourCost(false));
    }
}
