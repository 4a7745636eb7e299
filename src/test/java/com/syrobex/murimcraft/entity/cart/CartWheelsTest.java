/*
 * Feeds CartWheels.advance successive positions and checks how the wheels turn. The first call
 * only seeds the state, straight travel turns both wheels by distance over radius, and turning in
 * place turns them in opposite directions.
 */
package com.syrobex.murimcraft.entity.cart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CartWheelsTest {
    private static final double EPS = 1e-9;

    @Test
    void straightRollTurnsBothWheelsAndTurningInPlaceTurnsThemOpposite() {
        CartWheels.State s = new CartWheels.State();
        CartWheels.Sample first = CartWheels.advance(s, 0, 0, 0f, 0.5, 0.25);
        assertEquals(0, first.leftDelta(), EPS);
        // yaw 0 faces +z
        CartWheels.Sample ahead = CartWheels.advance(s, 0, 0.5, 0f, 0.5, 0.25);
        assertEquals(0.5, ahead.leftDelta(), EPS);
        // 0.5 blocks over a radius of 0.25 is 2.0 radians.
        assertEquals(2.0, ahead.leftAngle(), EPS);
        assertEquals(2.0, ahead.rightAngle(), EPS);
        CartWheels.Sample spin = CartWheels.advance(s, 0, 0.5, 10f, 0.5, 0.25);
        assertEquals(-spin.leftDelta(), spin.rightDelta(), 1e-6);
        assertEquals(true, spin.leftDelta() * spin.rightDelta() < 0);
        // a zero radius moves the contacts without turning
        CartWheels.Sample flat = CartWheels.advance(s, 0, 5, 10f, 0.5, 0);
        assertEquals(spin.leftAngle(), flat.leftAngle(), EPS);
        CartWheels.Sample after = CartWheels.advance(s, 0, 5, 10f, 0.5, 0.25);
        // This is the same position as the previous call, so nothing moved and there is no delta.
        assertEquals(0, after.leftDelta(), EPS);
        s.reset();
        // After reset the next call seeds again, so a jump to (9,9) does not turn the wheels.
        assertEquals(0, CartWheels.advance(s, 9, 9, 0f, 0.5, 0.25).leftAngle(), EPS);
    }
}
