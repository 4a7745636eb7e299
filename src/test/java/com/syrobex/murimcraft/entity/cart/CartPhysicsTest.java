/*
 * Exercises CartPhysics' pure functions with hand-worked numbers. It covers puller spacing and
 * speed, the hitch point traced back along a puller's trail, steering toward that point, axle and
 * shaft pitch, wheel contact, regroup and snap limits, and the Trail buffer. Yaw 0 faces +z
 * throughout, so behind means -z.
 */
package com.syrobex.murimcraft.entity.cart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CartPhysicsTest {
    private static final double EPS = 1e-6;

    @Test
    void spacingAndSpeedFollowTheCartThePullersAndTheLoad() {
        assertEquals(2.65, CartPhysics.spacing(3f, 1.4f), EPS);
        assertEquals(1.7 + 0.5 * 3, CartPhysics.spacing(1f, 3f), EPS);
        assertEquals(0.875f, CartPhysics.travelSpeed(4, 1f, 0.5f, 1f), 1e-6);
        assertEquals(0.5f * 0.75f, CartPhysics.travelSpeed(1, 2f, 0.5f, 1f), 1e-6);
        assertEquals(1f, CartPhysics.travelSpeed(3, -1f, 0.5f, 1f), 1e-6);
        assertEquals(1f - 0.25f / 2, CartPhysics.travelSpeed(3, 1f, 0.5f, 1f), 1e-6);
        assertEquals(0, CartPhysics.rowsBehind(2));
        assertEquals(1, CartPhysics.rowsBehind(3));
    }

    @Test
    void hitchWalksBackAlongTheTrailThenStraightBehindTheYaw() {
        // puller at (0, 64, 10) came from (0, 64, 0): newest trail point last
        double[][] trail = {{0, 64, 0}, {0, 64, 4}, {0, 64, 8}};
        // From (0,64,10) the hitch is 3 back: 2 blocks reach the newest point (0,64,8), and 1 more
        // toward (0,64,4) lands at z=7.
        assertArrayEquals(new double[]{0, 64, 7}, CartPhysics.hitchPoint(0, 64, 10, 0f, 3, trail), EPS);
        // a bend: from (10, 64, 10) back to (0, 64, 10), then on down the trail
        double[][] bend = {{0, 64, 0}, {0, 64, 10}};
        // At distance 12 the hitch goes 10 blocks west to the newest point (0,64,10), then 2 down
        // the trail to z=8.
        assertArrayEquals(new double[]{0, 64, 8}, CartPhysics.hitchPoint(10, 64, 10, -90f, 12, bend), EPS);
        // no trail: straight behind yaw 0 (facing +z) is -z
        assertArrayEquals(new double[]{0, 64, -2}, CartPhysics.hitchPoint(0, 64, 0, 0f, 2, null), EPS);
        // past the trail's end the rest continues behind the yaw
        assertArrayEquals(new double[]{0, 64, -1}, CartPhysics.hitchPoint(0, 64, 10, 0f, 11, trail), EPS);
        // Before this, distance 11 walks all 10 blocks of the trail to (0,64,0), and the last 1
        // goes on behind yaw 0 to z=-1. Here a negative distance gives back the puller's own
        // position.
        assertArrayEquals(new double[]{5, 64, 5}, CartPhysics.hitchPoint(5, 64, 5, 0f, -3, trail), EPS);
    }

    @Test
    void steerHoldsInTheDeadbandCapsLongMovesAndBacksOffWhenStuck() {
        // A cart at z=-2.1 with spacing 2 is only 0.1 off, inside the deadband, so it does not
        // move.
        CartPhysics.Follow still = CartPhysics.steer(0, 64, -2.1, 0, 64, 0, 0f, true, 2, null, 0);
        assertFalse(still.moves());
        CartPhysics.Follow far = CartPhysics.steer(0, 64, -30, 0, 64, 0, 0f, true, 2, null, 0);
        // At 28 blocks off, the step is capped at RIGID_REACH and the yaw points along +z.
        assertEquals(CartPhysics.RIGID_REACH, far.dz(), EPS);
        assertEquals(0f, far.yaw(), 1e-4f);
        CartPhysics.Follow air = CartPhysics.steer(0, 60, -2, 0, 64, 0, 0f, false, 2, null, 0);
        // With the ground flag false, the cart climbs the whole 4 block gap in one step.
        assertEquals(4, air.dy(), EPS);
        CartPhysics.Follow stuck = CartPhysics.steer(0, 64, -5, 0, 64, 0, 0f, true, 2, null, 20);
        // After 20 stuck ticks the cart backs off 0.45 and sidesteps -0.35 on x; at 40 ticks the
        // sidestep flips to +0.35.
        assertEquals(-0.45, stuck.dz(), EPS);
        assertEquals(-0.35, stuck.dx(), EPS);
        CartPhysics.Follow stuckLater = CartPhysics.steer(0, 64, -5, 0, 64, 0, 0f, true, 2, null, 40);
        assertEquals(0.35, stuckLater.dx(), EPS);
    }

    @Test
    void pitchIsLimitedAndSmoothedAndWheelsTakeTheHighestReachableTop() {
        // A 10 block rise over the axle gap hits the MAX_AXLE_PITCH cap in either direction. A 0.5
        // rise over a gap of 1 gives atan(0.5), about 26.6 degrees, and a zero gap gives 0.
        assertEquals(CartPhysics.MAX_AXLE_PITCH, CartPhysics.axlePitch(10, 0, CartPhysics.AXLE_GAP), 1e-3f);
        assertEquals(-CartPhysics.MAX_AXLE_PITCH, CartPhysics.axlePitch(0, 10, CartPhysics.AXLE_GAP), 1e-3f);
        assertEquals((float) Math.toDegrees(Math.atan(0.5)), CartPhysics.axlePitch(0.5, 0, 1), 1e-3f);
        assertEquals(0f, CartPhysics.axlePitch(5, 0, 0));
        // Smoothing from 0 toward 20 moves 7 degrees, 35 percent of the gap.
        assertEquals(7f, CartPhysics.smoothPitch(0f, 20f), 1e-5f);
        assertEquals(65.0, CartPhysics.wheelContact(64, 63, 65, 66, Double.NaN), EPS);
        assertEquals(64.0, CartPhysics.wheelContact(64, 62, 66), EPS);
        assertEquals(35f, CartPhysics.clampShaftPitch(80f));
        // From (0,64,0) to (0,65,1) the shaft rises 1 block over 1, hence the 45 degree second
        // angle.
        float[] shaft = CartPhysics.shaftAngles(0, 64, 0, 90f, 0, 65, 1);
        assertEquals(-90f, shaft[0], 1e-3f);
        assertEquals(45f, shaft[1], 1e-3f);
        // At both ends, 180 wraps to -180 rather than being kept, and -190 wraps to 170.
        assertEquals(-180f, CartPhysics.wrap(180f));
        assertEquals(170f, CartPhysics.wrap(-190f));
    }

    @Test
    void regroupSnapAndCatchUpPiecesFollowTheirLimits() {
        assertTrue(CartPhysics.regroupDue(24.1, 0, 0));
        assertTrue(CartPhysics.regroupDue(0, 60, 0));
        assertTrue(CartPhysics.regroupDue(0, 0, 40));
        // Distance must exceed 24, while the second and third counts trigger on reaching 60 and
        // 40.
        assertFalse(CartPhysics.regroupDue(24, 59, 39));
        // A gap of 1.8 needs 2 pieces, 0 still gets 1, and a long gap is capped at MAX_PIECES.
        assertEquals(2, CartPhysics.pieces(1.8));
        assertEquals(1, CartPhysics.pieces(0));
        assertEquals(CartPhysics.MAX_PIECES, CartPhysics.pieces(100));
        assertTrue(CartPhysics.snapDue(6.01));
        assertFalse(CartPhysics.snapDue(6));
    }

    @Test
    void trailKeepsTheNewestCapPositionsOldestFirst() {
        CartPhysics.Trail t = new CartPhysics.Trail();
        // CAP+5 pushes overflow the buffer by 5, so values 0 to 4 are dropped and 5 becomes the
        // oldest.
        for (int i = 0; i < CartPhysics.Trail.CAP + 5; i++) t.push(i, 0, 0);
        double[][] out = t.oldestFirst();
        assertEquals(CartPhysics.Trail.CAP, out.length);
        assertEquals(5, out[0][0]);
        assertEquals(CartPhysics.Trail.CAP + 4, out[out.length - 1][0]);
        t.clear();
        assertEquals(0, t.oldestFirst().length);
    }
}
