/*
 * Checks that declining a challenge counts as a win for the challenger and a loss for whoever
 * declines, with both sides told. Declining again when nothing is pending is refused.
 */
package com.syrobex.murimcraft.challenge;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChallengeCommandTest {
    @Test
    void aDeclinedChallengeCountsAsTheChallengersWin() {
        // Creates Ch2 so it can receive the challenge.
        player("Ch2");
        // The record starts at no wins and no losses.
        assertTrue(run("Ch1", "murim challenge").contains("[to Ch1] murimcraft.challenge.record[0, 0]"));
        String out = run("Ch1", "murim challenge Ch2");
        assertTrue(out.contains("[to Ch1] murimcraft.challenge.sent[Ch2, "), out);
        assertTrue(out.contains("[to Ch2] murimcraft.challenge.received[Ch1, "), out);
        out = run("Ch2", "murim challenge decline Ch1");
        assertTrue(out.contains("[to Ch1] murimcraft.challenge.win.decline[Ch2]"), out);
        assertTrue(out.contains("[to Ch2] murimcraft.challenge.loss.decline[Ch1]"), out);
        assertTrue(run("Ch1", "murim challenge").contains("[to Ch1] murimcraft.challenge.record[1, 0]"));
        // The first decline used up the challenge, so a second decline finds none.
        assertTrue(run("Ch2", "murim challenge decline Ch1").contains("[to Ch2] murimcraft.challenge.refuse.none[Ch1]"));
    }
}
