/*
 * Checks Trauma's capped, decaying shake level, its field-of-view punch and its hit stop, each
 * read at explicit millisecond times so no clock is involved.
 */
package com.syrobex.murimcraft.client.feel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TraumaTest {

    @Test
    void traumaCapsAtOneAndDecaysPerSecond() {
        Trauma t = new Trauma();
        t.add(0.7f, 1000);
        t.add(0.7f, 1000);
        assertEquals(1f, t.trauma(1000));
        // From 1 at 1000 to 0.2 at 1500 is a fall of 0.8 in 500 ms, and the level reaches zero by
        // 3000.
        assertEquals(0.2f, t.trauma(1500), 1e-5);
        assertEquals(0f, t.trauma(3000));
        t.add(-1f, 3000);
        assertEquals(0f, t.trauma(3000));
        assertEquals(0f, t.shake(3000)[0]);
    }

    @Test
    void fovPunchRisesLinearlyThenFallsSquared() {
        Trauma t = new Trauma();
        assertEquals(0f, t.fov(1000));
        t.punch(4f, 1000);
        assertEquals(2f, t.fov(1020), 1e-6);
        assertEquals(1f, t.fov(1180), 1e-6);
        assertEquals(0f, t.fov(1321));
        assertEquals(0f, t.fov(999));
    }

    @Test
    void hitStopOnlyExtends() {
        Trauma t = new Trauma();
        t.stop(100, 1000);
        t.stop(10, 1000);
        // Neither the shorter stop nor the negative one moves the end off 1100.
        t.stop(-50, 1050);
        assertTrue(t.stopped(1099));
        assertFalse(t.stopped(1100));
    }
}
