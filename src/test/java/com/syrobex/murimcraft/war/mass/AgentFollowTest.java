/*
 * Checks AgentFollow, which moves a shown position x toward reported positions: report intervals
 * chosen by distance, snapping on a large jump, walking under ACCEL and CEIL, stopping
 * extrapolation after a stale report, place never snapping, and yaw turning by half the gap up to
 * a cap.
 */
package com.syrobex.murimcraft.war.mass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AgentFollowTest {

    @Test
    void reportIntervalsWidenWithDistance() {
        // Distance 23 expects FAST, 30 expects MIDDLE and 80 expects SLOW.
        assertEquals(AgentFollow.FAST, AgentFollow.expected(23));
        assertEquals(AgentFollow.MIDDLE, AgentFollow.expected(30));
        assertEquals(AgentFollow.SLOW, AgentFollow.expected(80));
    }

    @Test
    void farErrorsSnapNearOnesAreWalkedUnderTheAccelerationCap() {
        AgentFollow f = new AgentFollow();
        f.report(0, 0, 0, 0, 0);
        // A 20-block jump after the first report is covered in one step, so x lands on 20.
        f.report(20, 0, 0, 0, 0);
        assertEquals(20, f.step(), 1e-9);
        assertEquals(20, f.x, 1e-9);
        // The remaining 5-block error is walked: speed rises by at most ACCEL per step and never
        // passes CEIL.
        f.report(25, 0, 0, 0, 0);
        double prev = 0;
        for (int i = 0; i < 40; i++) {
            double v = f.step();
            assertTrue(v - prev <= AgentFollow.ACCEL + 1e-9);
            assertTrue(v <= AgentFollow.CEIL + 1e-9);
            prev = v;
        }
        assertTrue(f.walking());
        assertTrue(f.x > 22 && f.x < 25.5);
        // still and close: he comes to rest
        for (int i = 0; i < 200; i++) f.step();
        assertEquals(25, f.x, 0.05);
        assertFalse(f.walking());
    }

    @Test
    void aStaleReportStopsBeingExtrapolatedAndPlacementsNeverSnap() {
        AgentFollow f = new AgentFollow();
        // With the extra argument 4, the target tx moves for 4 plus OVERRUN steps and then holds
        // still.
        f.report(0, 0, 0.2, 0, 0, 4);
        for (int i = 0; i < 4 + AgentFollow.OVERRUN; i++) f.step();
        double tx = f.tx;
        f.step();
        assertEquals(tx, f.tx, 1e-12);
        AgentFollow p = new AgentFollow();
        p.place(0, 0);
        // A 30-block move by place is still walked, capped at MIN_CAP, so x stays under 1 after
        // one step.
        p.place(30, 0);
        assertTrue(p.step() <= AgentFollow.MIN_CAP + 1e-9);
        assertTrue(p.x < 1);
    }

    @Test
    void facingTurnsHalfTheGapAtMostThirtyDegreesATick() {
        AgentFollow f = new AgentFollow();
        f.put(0, 0);
        // Turning from 0 toward 100 would be 50 at half the gap, capped to 30; from 25 toward 45
        // half the gap is 10, giving 35.
        assertEquals(30f, f.face(100f), 1e-4f);
        AgentFollow g = new AgentFollow();
        g.put(0, 0);
        g.yaw = 25f;
        assertEquals(35f, g.face(45f), 1e-4f);
        // wrap brings 190 into range as -170, and a heading toward -x is yaw 90.
        assertEquals(-170f, AgentFollow.wrap(190f), 1e-4f);
        assertEquals(90f, AgentFollow.yawOf(-1, 0), 1e-4f);
    }
}
