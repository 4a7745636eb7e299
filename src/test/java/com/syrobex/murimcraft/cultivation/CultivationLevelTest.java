package com.syrobex.murimcraft.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** CultivationLevel's ladder and damage scale, and QiType's overpowering rule. */
class CultivationLevelTest {

    @Test
    void ladderStepsAndUnknownLevelsFallBackToCivilian() {
        // fromLevel maps 4 to LEVEL_4 and the out-of-range 42 to CIVILIAN. next climbs from
        // CIVILIAN to LEVEL_1 and stays at LEVEL_8, the top level.
        assertEquals(CultivationLevel.LEVEL_4, CultivationLevel.fromLevel(4));
        assertEquals(CultivationLevel.CIVILIAN, CultivationLevel.fromLevel(42));
        assertEquals(CultivationLevel.LEVEL_1, CultivationLevel.CIVILIAN.next());
        assertEquals(CultivationLevel.LEVEL_8, CultivationLevel.LEVEL_8.next());
        assertTrue(CultivationLevel.LEVEL_8.isMaxLevel());
    }

    @Test
    void techniqueDamageInterpolatesClampedPowerAndCiviliansDealNone() {
        // At LEVEL_3 the power is clamped to 0..1 and interpolated between 40 and 100, so 0.5
        // gives 70, 3 gives 100 and -1 gives 40. CIVILIAN gives 0.
        assertEquals(70f, CultivationLevel.LEVEL_3.scaleTechniqueDamage(0.5f), 1e-4);
        assertEquals(100f, CultivationLevel.LEVEL_3.scaleTechniqueDamage(3f), 1e-4);
        assertEquals(40f, CultivationLevel.LEVEL_3.scaleTechniqueDamage(-1f), 1e-4);
        assertEquals(0f, CultivationLevel.CIVILIAN.scaleTechniqueDamage(1f));
    }

    @Test
    void onlyDemonicOverpowersPure() {
        // DEMONIC overpowers PURE but not INNATE or null, and PURE does not overpower DEMONIC.
        // INNATE is not inner qi.
        assertTrue(QiType.DEMONIC.overpowers(QiType.PURE));
        assertFalse(QiType.PURE.overpowers(QiType.DEMONIC));
        assertFalse(QiType.DEMONIC.overpowers(QiType.INNATE));
        assertFalse(QiType.DEMONIC.overpowers(null));
        assertFalse(QiType.INNATE.isInnerQi());
    }
}
