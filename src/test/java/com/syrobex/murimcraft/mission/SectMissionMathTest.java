/*
 * Checks the mission numbers. Realm 0 alone fails the strength check. The kill target, emerald
 * reward and merit reward read the realm clamped into one to eight.
 */
package com.syrobex.murimcraft.mission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SectMissionMathTest {

    @Test
    void realmZeroIsTurnedAwayAndRatesClampToRealmOneToEight() {
        assertFalse(SectMissionMath.strongEnough(0));
        assertTrue(SectMissionMath.strongEnough(1));
        assertEquals(10, SectMissionMath.target(3));
        // Realm 0 reads as realm 1 and realm 12 as realm 8, giving the two ends of the target
        // range, 6 and 20.
        assertEquals(6, SectMissionMath.target(0));
        assertEquals(20, SectMissionMath.target(12));
        assertEquals(2, SectMissionMath.emeralds(1));
        assertEquals(9, SectMissionMath.emeralds(9));
        assertEquals(30, SectMissionMath.merit(3));
        assertEquals(80, SectMissionMath.merit(99));
    }
}
