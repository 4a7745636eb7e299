/*
 * Pins the caravan sizing rules as pure functions of route length, together with the order in
 * which missing roles are reported and how the next replenish time is chosen. All expected values
 * are fixed numbers, so each boundary shown here is an exact rule.
 */
package com.syrobex.murimcraft.village.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CaravanPlanTest {

    @Test
    void membersScaleWithRouteLengthWithinTheirBounds() {
        // Guards step from 5 to 10 at length 256 and stop at 15, reached by 600 and unchanged at
        // 5000.
        assertEquals(5, CaravanPlan.patrolGuards(0));
        assertEquals(5, CaravanPlan.patrolGuards(255));
        assertEquals(10, CaravanPlan.patrolGuards(256));
        assertEquals(15, CaravanPlan.patrolGuards(600));
        assertEquals(15, CaravanPlan.patrolGuards(5000));
        // Couriers rise from 2 to 3 at 384 and reach 4 by 5000.
        assertEquals(2, CaravanPlan.caravanCouriers(383));
        assertEquals(3, CaravanPlan.caravanCouriers(384));
        assertEquals(4, CaravanPlan.caravanCouriers(5000));
        assertEquals(3, CaravanPlan.caravanEscorts(600));
        assertEquals(21, CaravanPlan.targetMembers(600));
        assertTrue(CaravanPlan.martialArtist(4));
        assertTrue(CaravanPlan.martialArtist(9));
        assertFalse(CaravanPlan.martialArtist(5));
    }

    @Test
    void missingRoleIsCheckedAsGuardsThenCouriersThenEscorts() {
        // At length 600 guards are checked first, so 14 of them yields GUARD even with every other
        // role at zero; with guards full the report moves to couriers, then escorts, then NONE.
        assertEquals(CaravanPlan.Role.GUARD, CaravanPlan.missing(600, 14, 0, 0));
        assertEquals(CaravanPlan.Role.COURIER, CaravanPlan.missing(600, 15, 0, 2));
        assertEquals(CaravanPlan.Role.ESCORT, CaravanPlan.missing(600, 15, 2, 3));
        assertEquals(CaravanPlan.Role.NONE, CaravanPlan.missing(600, 15, 3, 3));
    }

    @Test
    void pendingReplenishKeepsItsTimeElseStartsAFreshInterval() {
        // A pending time later than now is kept; one equal to now, or zero, restarts
        // REPLENISH_TICKS after now.
        assertEquals(500L, CaravanPlan.nextReplenish(100, 500));
        assertEquals(100 + CaravanPlan.REPLENISH_TICKS, CaravanPlan.nextReplenish(100, 100));
        assertEquals(100 + CaravanPlan.REPLENISH_TICKS, CaravanPlan.nextReplenish(100, 0));
    }
}
