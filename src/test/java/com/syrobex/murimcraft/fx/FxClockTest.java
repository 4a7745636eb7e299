/*
 * Checks FxClock's lifetime of four spans: delay, ease-out, hold and ease-in. Before the delay
 * ends, at reports the shared NOT_STARTED phase, and from the end on it reports DONE, which is not
 * visible. Stretching lengthens only the hold.
 */
package com.syrobex.murimcraft.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class FxClockTest {

    @Test
    void phaseWaitsEasesOutHoldsThenEasesInToDone() {
        FxClock c = new FxClock(2, 4, 3, 4);
        // end is the sum of the four spans: 2 + 4 + 3 + 4 = 13.
        assertEquals(13, c.end());
        assertSame(FxClock.Phase.NOT_STARTED, c.at(1.9f));
        // At 4 the clock is 2 into the 4-tick ease-out, and that elapsed time since the delay
        // appears as the last Phase component (2, then 6 at 8, then 9 at 11).
        assertEquals(new FxClock.Phase(0.75f, 0.75f, 0f, 2f), c.at(4f));
        assertEquals(new FxClock.Phase(1f, 1f, 0f, 6f), c.at(8f));
        assertEquals(new FxClock.Phase(0.75f, 1f, 0.25f, 9f), c.at(11f));
        assertSame(FxClock.Phase.DONE, c.at(13f));
        assertFalse(FxClock.Phase.DONE.visible());
    }

    @Test
    void zeroLengthLifetimeIsDoneAtOnceAndStretchLengthensOnlyTheHold() {
        // With every span zero, time 0 is already DONE; a hold of 2 alone gives a full phase at 0.
        assertSame(FxClock.Phase.DONE, new FxClock(0, 0, 0, 0).at(0f));
        assertEquals(new FxClock.Phase(1f, 1f, 0f, 0f), new FxClock(0, 0, 2, 0).at(0f));
        FxClock c = new FxClock(1, 2, 3, 4);
        // stretched(5) adds 5 to the hold only (3 becomes 8); zero or a negative amount returns
        // the same instance.
        assertEquals(new FxClock(1, 2, 8, 4), c.stretched(5));
        assertSame(c, c.stretched(0));
        assertSame(c, c.stretched(-3));
    }
}
