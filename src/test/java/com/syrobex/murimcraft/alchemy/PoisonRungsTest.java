/*
 * Pins PoisonRungs to exact expected values. The values cover the rung a poison body score reaches
 * and the potency, duration cut and healing factor that come with it. They also cover the falloff
 * between two levels and how much of a dose is stored. Each check sits on one side or the other of
 * a threshold, so moving a boundary by one breaks a test.
 */
package com.syrobex.murimcraft.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.alchemy.PoisonRungs.Rung;
import org.junit.jupiter.api.Test;

class PoisonRungsTest {

    @Test
    void rungThresholdsAndPotency() {
        // Negative scores give NONE, as 49 does. The first rung starts at exactly 50, the next at
        // 100, and 300 reaches DISSOLUTION, while 299 is still TEN_THOUSAND.
        assertEquals(Rung.NONE, PoisonRungs.rung(-5));
        assertEquals(Rung.NONE, PoisonRungs.rung(49));
        assertEquals(Rung.HUNDRED, PoisonRungs.rung(50));
        assertEquals(Rung.THOUSAND, PoisonRungs.rung(100));
        assertEquals(Rung.TEN_THOUSAND, PoisonRungs.rung(299));
        assertEquals(Rung.DISSOLUTION, PoisonRungs.rung(300));
        assertEquals(1f, PoisonRungs.bodyPotency(0));
        // Potency starts at 1 for a body of 0, is 1.3 at 150 and 1.75 at 1000.
        assertEquals(1.3f, PoisonRungs.bodyPotency(150));
        assertEquals(1.75f, PoisonRungs.bodyPotency(1000));
    }

    @Test
    void durationCutFalloffAndRealmPlateau() {
        // The duration cut is nothing below 50, a half at 50 and three quarters at 100.
        assertEquals(0f, PoisonRungs.durationCut(49));
        assertEquals(0.5f, PoisonRungs.durationCut(50));
        assertEquals(0.75f, PoisonRungs.durationCut(100));
        // Falloff is a full 1 when the first argument is above the second. It is 0.75 when the
        // first is one short, and 0.25 when it is nine short.
        assertEquals(1f, PoisonRungs.falloff(5, 3));
        assertEquals(0.75f, PoisonRungs.falloff(3, 4));
        assertEquals(0.25f, PoisonRungs.falloff(0, 9));
        // A realm of 9 is held to 6, while 2 passes through unchanged.
        assertEquals(6, PoisonRungs.poisonRealm(9));
        assertEquals(2, PoisonRungs.poisonRealm(2));
    }

    @Test
    void brewPotencyAndNpcBodyByRealm() {
        assertEquals(1f, PoisonRungs.brewPotency(-1));
        assertEquals(1.25f, PoisonRungs.brewPotency(0));
        assertEquals(1.75f, PoisonRungs.brewPotency(5));
        assertEquals(200, PoisonRungs.tangNpcBody(7, 0));
        assertEquals(100, PoisonRungs.tangNpcBody(5, 0));
        assertEquals(50, PoisonRungs.tangNpcBody(3, 0));
        assertEquals(17, PoisonRungs.tangNpcBody(2, 17));
    }

    @Test
    void storedAmountScalesByFalloffAndBodyResistanceUnlessBypassed() {
        assertEquals(0, PoisonRungs.stored(0, 0, 1f, false));
        assertEquals(10, PoisonRungs.stored(10, 49, 1f, false));
        // A dose of 10 stays whole below 50, is halved to 5 at 50 and is fully withheld at 200.
        // With the bypass flag the body of 200 has no effect and only the 0.75 falloff applies, so
        // the 7.5 that gives is expected as 8.
        assertEquals(5, PoisonRungs.stored(10, 50, 1f, false));
        assertEquals(0, PoisonRungs.stored(10, 200, 1f, false));
        assertEquals(8, PoisonRungs.stored(10, 200, 0.75f, true));
    }

    @Test
    void blocksDissolvesHealCutAndPurgeCost() {
        assertFalse(PoisonRungs.blocksCommon(49));
        assertTrue(PoisonRungs.blocksCommon(50));
        assertFalse(PoisonRungs.blocksNamed(199));
        assertTrue(PoisonRungs.blocksNamed(200));
        assertEquals(1f, PoisonRungs.healFactor(299));
        assertEquals(0.5f, PoisonRungs.healFactor(300));
        // A negative input costs 1 to purge, and 2 costs 3.
        assertEquals(1f, PoisonRungs.purgeCost(-3));
        assertEquals(3f, PoisonRungs.purgeCost(2));
        // thousandDays holds only when both flags are true.
        assertTrue(PoisonRungs.thousandDays(true, true));
        assertFalse(PoisonRungs.thousandDays(true, false));
    }
}
