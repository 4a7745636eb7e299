/*
 * Checks LocalOrder: packing four-bit orders for four teams into one int, and reading them back
 * with kind-owned orders such as CHARGE falling back to FOLLOW for other types. It also covers
 * lookup by id, which shapes take an order, how apply moves and turns a target of x, z and facing,
 * and how a direction is split into front, rear, left and right.
 */
package com.syrobex.murimcraft.war.mass;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.war.UnitType;

import org.junit.jupiter.api.Test;

class LocalOrderTest {
    /**
     * UnitType ordinals, passed as the type argument.
     */
    private static final int INF = UnitType.INFANTRY.ordinal(), CAV = UnitType.CAVALRY.ordinal(),
            ARCH = UnitType.ARCHERS.ordinal();

    @Test
    void ordersPackFourBitsPerTeamAndKindOwnedOrdersReadAsFollowForOthers() {
        // PRESS is 1 in bits 0 to 3, STAND_BACK is 2 in bits 4 to 7, the null slot is 0 and CHARGE
        // is 8 in bits 12 to 15; the fifth order leaves no trace.
        int bits = LocalOrder.bits(LocalOrder.PRESS, LocalOrder.STAND_BACK, null, LocalOrder.CHARGE, LocalOrder.HOLD);
        assertEquals(0x8021, bits);
        assertEquals(LocalOrder.STAND_BACK, LocalOrder.of(bits, 1));
        // An empty slot reads as FOLLOW, as does the unknown code 0xF.
        assertEquals(LocalOrder.FOLLOW, LocalOrder.of(bits, 2));
        assertEquals(LocalOrder.CHARGE, LocalOrder.of(bits, 3, CAV));
        // CHARGE belongs to cavalry, so infantry reads the same slot as FOLLOW.
        assertEquals(LocalOrder.FOLLOW, LocalOrder.of(bits, 3, INF));
        assertEquals(LocalOrder.FOLLOW, LocalOrder.of(0xF, 0));
        assertEquals(0, LocalOrder.team(13));
        assertEquals(3, LocalOrder.team(11));
        // Archers own HOLD_FIRE and infantry owns nothing, so cavalry's list is BASE plus one and
        // infantry's is BASE itself.
        assertEquals(LocalOrder.HOLD_FIRE, LocalOrder.kindOf(ARCH));
        assertNull(LocalOrder.kindOf(INF));
        assertEquals(LocalOrder.BASE.size() + 1, LocalOrder.forType(CAV).size());
        assertTrue(LocalOrder.forType(CAV).contains(LocalOrder.CHARGE));
        assertEquals(LocalOrder.BASE, LocalOrder.forType(INF));
        assertFalse(LocalOrder.CHARGE.fits(INF));
        // Ids match regardless of case, and an unknown id gives null.
        assertEquals(LocalOrder.FACE_REAR, LocalOrder.byId("Face_Rear"));
        assertNull(LocalOrder.byId("retreat"));
        // Shape 1 takes no PRESS while shape 0 does, and HOLD_FIRE still reaches shape 2.
        assertFalse(LocalOrder.PRESS.takes(1));
        assertTrue(LocalOrder.HOLD_FIRE.takes(2));
        assertTrue(LocalOrder.PRESS.takes(0));
    }

    @Test
    void rankMovesShiftAlongTheHeadingAndShapesOneAndTwoIgnoreOrders() {
        // The target holds x, z, then facing x and z, heading +z.
        double[] t = {0, 0, 0, 1};
        // ADVANCE moves the target 8 forward along +z, and STAND_BACK then pulls it back to 2.
        LocalOrder.apply(t, LocalOrder.bits(LocalOrder.ADVANCE), true, 0, 0, 0, 0, 0, 2, INF);
        assertArrayEquals(new double[]{0, 8, 0, 1}, t, 1e-9);
        LocalOrder.apply(t, LocalOrder.bits(LocalOrder.STAND_BACK), true, 0, 0, 0, 0, 0, 1, INF);
        assertArrayEquals(new double[]{0, 2, 0, 1}, t, 1e-9);
        // Shape 1, a false flag and CHARGE on infantry each leave the target as it was.
        LocalOrder.apply(t, LocalOrder.bits(LocalOrder.PRESS), true, 1, 0, 0, 0, 0, 1, INF);
        LocalOrder.apply(t, LocalOrder.bits(LocalOrder.PRESS), false, 0, 0, 0, 0, 0, 1, INF);
        LocalOrder.apply(t, LocalOrder.bits(LocalOrder.CHARGE), true, 0, 0, 0, 0, 0, 1, INF);
        assertArrayEquals(new double[]{0, 2, 0, 1}, t, 1e-9);
    }

    @Test
    void facingOrdersTurnAboutTheLineCentreOnlyWhenEveryTeamShares() {
        int all = LocalOrder.bits(LocalOrder.FACE_LEFT, LocalOrder.FACE_LEFT, LocalOrder.FACE_LEFT, LocalOrder.FACE_LEFT);
        double[] t = {0, 5, 0, 1};
        // With every team turning left, the point 5 ahead of the centre swings to 5 on the -x side
        // and faces -x; FACE_REAR mirrors it to 5 behind, facing -z.
        LocalOrder.apply(t, all, true, 0, 0, 0, 0, 0, 1, INF);
        assertArrayEquals(new double[]{-5, 0, -1, 0}, t, 1e-9);
        double[] rear = {0, 5, 0, 1};
        LocalOrder.apply(rear, LocalOrder.bits(LocalOrder.FACE_REAR, LocalOrder.FACE_REAR, LocalOrder.FACE_REAR,
                LocalOrder.FACE_REAR), true, 0, 4, 0, 0, 0, 1, INF);
        assertArrayEquals(new double[]{0, -5, 0, -1}, rear, 1e-9);
        // only team 0 turns: about its own centre, 5.85 blocks right of the line centre
        // (across -5.85 on the left axis (-hz, hx) is x = +5.85 when heading +z)
        double[] one = {5.85, 2, 0, 1};
        LocalOrder.apply(one, LocalOrder.bits(LocalOrder.FACE_RIGHT), true, 0, 1, 0, 0, 0, 1, INF);
        assertArrayEquals(new double[]{5.85 + 2, 0, 1, 0}, one, 1e-9);
    }

    @Test
    void sideOfSplitsAtSixtyDegrees() {
        // Heading +z: (0.1, -1) still reads as rear and (1, 0.2) as right, so a small offset from
        // an axis keeps that side; a zero direction counts as front.
        assertEquals(LocalOrder.FRONT, LocalOrder.sideOf(0, 1, 0, 1));
        assertEquals(LocalOrder.REAR, LocalOrder.sideOf(0, 1, 0.1, -1));
        assertEquals(LocalOrder.LEFT, LocalOrder.sideOf(0, 1, -1, 0));
        assertEquals(LocalOrder.RIGHT, LocalOrder.sideOf(0, 1, 1, 0.2));
        assertEquals(LocalOrder.FRONT, LocalOrder.sideOf(0, 1, 0, 0));
        // facing maps a side to its turning order, and FRONT to FOLLOW, while side() maps a
        // turning order back to its side.
        assertEquals(LocalOrder.FACE_LEFT, LocalOrder.facing(LocalOrder.sideOf(0, 1, -1, 0)));
        assertEquals(LocalOrder.FOLLOW, LocalOrder.facing(LocalOrder.FRONT));
        assertEquals(LocalOrder.RIGHT, LocalOrder.FACE_RIGHT.side());
    }
}
