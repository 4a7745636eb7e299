/*
 * Unit tests of BreakthroughManager on bare QiData values with no world: the requirement curves
 * per target level, the chance formula, and the readiness checks taken in order.
 */
package com.syrobex.murimcraft.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.technique.MartialTechnique;
import com.syrobex.murimcraft.technique.TechniqueRegistry;
import org.junit.jupiter.api.Test;

class BreakthroughManagerTest {

    /**
     * Builds a QiData at its default level. Qi is set after purity, matching the readiness test
     * below, which sets qi again after each purity change.
     */
    private static QiData civilian(int qi, float purity) {
        QiData d = new QiData();
        d.setQiPurity(purity);
        d.setQi(qi);
        return d;
    }

    @Test
    void requirementsRiseWithTargetUpToTheirCaps() {
        // Expected values: the qi ratio is 0.80 at target 1 and 0.98 at 12, purity is 0.46 at 1
        // and 0.75 at 9, and comprehension is 0 at 1, 0.06 at 2 and 0.25 at 9.
        assertEquals(0.80f, BreakthroughManager.getRequiredQiRatio(1), 1e-6);
        assertEquals(0.98f, BreakthroughManager.getRequiredQiRatio(12), 1e-6);
        assertEquals(0.46f, BreakthroughManager.getRequiredPurity(1), 1e-6);
        assertEquals(0.75f, BreakthroughManager.getRequiredPurity(9), 1e-6);
        assertEquals(0f, BreakthroughManager.getRequiredComprehension(1));
        assertEquals(0.06f, BreakthroughManager.getRequiredComprehension(2), 1e-6);
        assertEquals(0.25f, BreakthroughManager.getRequiredComprehension(9), 1e-6);
    }

    @Test
    void chanceSumsTermsWithCivilianBonusPityAndLevelPressureClamped() {
        // With 88 of 110 qi and purity 0.5 at target 1, the base is 0.513, scaled by 0.92. Three
        // attempts add 0.09 and twenty add only 0.25. A bonus of 5 clamps the result to 0.95, and
        // an empty civilian at target 13 floors at 0.02.
        QiData d = civilian(88, 0.5f); // max qi 110, ratio 0.8
        assertEquals(0.513f * 0.92f, BreakthroughManager.calculateChance(d, 1, 0f), 1e-5);
        d.setBreakthroughAttempts(3);
        assertEquals((0.513f + 0.09f) * 0.92f, BreakthroughManager.calculateChance(d, 1, 0f), 1e-5);
        d.setBreakthroughAttempts(20);
        assertEquals((0.513f + 0.25f) * 0.92f, BreakthroughManager.calculateChance(d, 1, 0f), 1e-5);
        assertEquals(0.95f, BreakthroughManager.calculateChance(d, 1, 5f));
        assertEquals(0.02f, BreakthroughManager.calculateChance(civilian(0, 0f), 13, 0f));
    }

    @Test
    void readinessChecksInOrderAndOnlyReadyAttemptsRoll() {
        // Level 8 is the peak, so readiness refuses with a message that mentions it.
        QiData peak = new QiData();
        peak.setLevel(8);
        assertFalse(BreakthroughManager.getReadiness(peak).ready());
        assertTrue(BreakthroughManager.getReadiness(peak).message().contains("peak"));

        // Full qi and purity but no organization: the first check asks the player to study, and
        // attempt fails without counting an attempt.
        QiData d = civilian(110, 1f);
        assertTrue(BreakthroughManager.getReadiness(d).message().startsWith("Study"));
        BreakthroughManager.BreakthroughResult refused = BreakthroughManager.attempt(d, 0f);
        assertFalse(refused.success());
        assertEquals(0, d.getBreakthroughAttempts());

        // With an organization, the later checks appear one by one: thin qi (the message says
        // "dense"), purity 0.4, then ready at level 0. At level 1 the understanding check holds
        // until every WUDANG technique has comprehension 0.1, above the 0.06 needed for target 2.
        d.setOrganization(Organization.WUDANG);
        d.setQiPurity(1f);
        d.setQi(0);
        assertTrue(BreakthroughManager.getReadiness(d).message().contains("dense"));
        d.setQi(d.getMaxQi());
        d.setQiPurity(0.4f);
        d.setQi(d.getMaxQi());
        assertTrue(BreakthroughManager.getReadiness(d).message().contains("Purity"));
        d.setQiPurity(1f);
        d.setQi(d.getMaxQi());
        assertTrue(BreakthroughManager.getReadiness(d).ready());
        d.setLevel(1);
        d.setQi(d.getMaxQi());
        assertTrue(BreakthroughManager.getReadiness(d).message().contains("understanding"));
        for (MartialTechnique t : TechniqueRegistry.getTechniques(Organization.WUDANG)) d.setComprehension(t.id(), 0.1f);
        assertTrue(BreakthroughManager.getReadiness(d).ready());
    }
}
