/*
 * Checks StuckLadder in two parts. The stuck test weighs distance against movement and gain. A
 * stuck count maps to actions that escalate from none to nudge, repath, report and ghost.
 */
package com.syrobex.murimcraft.war.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StuckLadderTest {

    @Test
    void stuckNeedsDistanceAndEitherNoMoveOrNoGainWhileDrifting() {
        // A distance of 3 is too close to count as stuck, whatever the other two values are.
        assertFalse(StuckLadder.stuck(3.0, 0, 0));
        // Moving only 0.4 counts as stuck even with a gain of 5.
        assertTrue(StuckLadder.stuck(10, 0.4, 5));
        // Moving 1.5 while gaining only 0.2 is stuck; moving 2.0, or gaining 0.5, is not.
        assertTrue(StuckLadder.stuck(10, 1.5, 0.2));
        assertFalse(StuckLadder.stuck(10, 2.0, 0.0));
        assertFalse(StuckLadder.stuck(10, 1.5, 0.5));
    }

    @Test
    void stagesEscalateFromNudgeToRepathToReportToGhost() {
        // Counts of zero or below give NONE, 1 nudges, 2 repaths, 3 to 7 report, and 8 upward
        // ghost.
        assertEquals(StuckLadder.Action.NONE, StuckLadder.at(-2));
        assertEquals(StuckLadder.Action.NONE, StuckLadder.at(0));
        assertEquals(StuckLadder.Action.NUDGE, StuckLadder.at(1));
        assertEquals(StuckLadder.Action.REPATH, StuckLadder.at(2));
        assertEquals(StuckLadder.Action.REPORT, StuckLadder.at(3));
        assertEquals(StuckLadder.Action.REPORT, StuckLadder.at(7));
        assertEquals(StuckLadder.Action.GHOST, StuckLadder.at(8));
        assertEquals(StuckLadder.Action.GHOST, StuckLadder.at(50));
    }
}
