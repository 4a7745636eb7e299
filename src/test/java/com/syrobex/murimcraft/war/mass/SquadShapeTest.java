/*
 * Checks that out-of-range shape indices fall back to LINE, that unknown shapes are named "?", and
 * that open orders have wider spacing than close ones.
 */
package com.syrobex.murimcraft.war.mass;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SquadShapeTest {

    @Test
    void unknownShapesFallBackToTheLineAndSpacingWidensOpenOrders() {
        assertEquals(SquadShape.LINE, SquadShape.of(-1));
        assertEquals(SquadShape.LINE, SquadShape.of(SquadShape.COUNT));
        assertEquals(SquadShape.REAR_GUARD, SquadShape.of(5));
        assertEquals("rear_guard", SquadShape.name(SquadShape.REAR_GUARD));
        assertEquals("?", SquadShape.name(9));
        assertEquals(2.0, SquadShape.spacing(SquadShape.SKIRMISH));
        assertEquals(1.6, SquadShape.spacing(SquadShape.LOOSE));
        assertEquals(1.0, SquadShape.spacing(SquadShape.WEDGE));
    }
}
