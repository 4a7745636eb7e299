/*
 * Steps MeridianMode tick by tick with scripted inputs and checks when it enters, leaves, reports
 * a chosen point or commits a held release. As these tests use tick, its arguments are a press
 * this tick, the key being held, a chosen index or -1, and whether a screen is open. It returns
 * the point reached on that tick or null. The entered helper builds a mode that has been entered
 * and whose key is already released, which most tests start from.
 */
package com.syrobex.murimcraft.client.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.combat.MeridianMath.Point;
import org.junit.jupiter.api.Test;

class MeridianModeTest {

    /** A mode just entered by a press that has since been let go. */
    private static MeridianMode entered() {
        MeridianMode m = new MeridianMode();
        assertNull(m.tick(true, true, -1, false));
        assertTrue(m.active());
        assertNull(m.tick(false, false, -1, false));
        return m;
    }

    @Test
    void enteringPressNeverCommitsAHoldAndChoicesReportTheirPoint() {
        MeridianMode m = new MeridianMode();
        m.tick(true, true, -1, false);
        // Twenty ticks of holding the very press that entered the mode commit nothing, so a hold
        // counts only from a later press.
        for (int i = 0; i < 20; i++) assertNull(m.tick(false, true, -1, false));
        assertTrue(m.active());
        // Index 2 reports LEGS, while index 9 is outside the choices and reports nothing.
        assertEquals(Point.LEGS, m.tick(false, true, 2, false));
        assertNull(m.tick(false, true, 9, false));
    }

    @Test
    void tapLeavesShortHoldLeavesAndFullHoldCommits() {
        MeridianMode tap = entered();
        assertNull(tap.tick(true, false, -1, false));
        assertFalse(tap.active());

        MeridianMode shortHold = entered();
        shortHold.tick(true, true, -1, false);
        // Letting go before the hold completes still reports the chosen point, NECK for index 4,
        // and leaves the mode.
        assertEquals(Point.NECK, shortHold.tick(false, false, 4, false));
        assertFalse(shortHold.active());

        MeridianMode hold = entered();
        hold.tick(true, true, -1, false);
        // The press tick counts as one and the loop adds HOLD_TICKS - 2, so the next tick, the
        // HOLD_TICKS-th, commits RELEASE.
        for (int i = 2; i < MeridianMode.HOLD_TICKS; i++) assertNull(hold.tick(false, true, -1, false));
        assertEquals(Point.RELEASE, hold.tick(false, true, -1, false));
        // RELEASE is reported once, and the mode stays active while the key is still held.
        assertNull(hold.tick(false, true, -1, false));
        assertTrue(hold.active());
    }

    @Test
    void screenAndIdleTimeoutDropTheMode() {
        MeridianMode m = entered();
        // An open screen drops the mode on that tick even while a press and a choice come in.
        assertNull(m.tick(true, true, 0, true));
        assertFalse(m.active());
        MeridianMode idle = entered();
        // Including the release tick inside entered, TIMEOUT_TICKS ticks without input keep the
        // mode, and one more drops it.
        for (int i = 1; i < MeridianMode.TIMEOUT_TICKS; i++) idle.tick(false, false, -1, false);
        assertTrue(idle.active());
        idle.tick(false, false, -1, false);
        assertFalse(idle.active());
    }
}
