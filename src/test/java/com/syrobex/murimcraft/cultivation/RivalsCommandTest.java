/*
 * Runs the rival and lifedeath commands through the harness as named players. Each line of the
 * returned text is prefixed by its recipient, as "[to Name]". That prefix lets one command's
 * output show messages sent to two different players.
 */
package com.syrobex.murimcraft.cultivation;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The /murim rival and /murim lifedeath commands of {@link Rivals}. */
class RivalsCommandTest {
    @Test
    void rivalBeforeAnyDuelWallIsRefusedAsNotYet() {
        // Rv1 is a fresh player at the default realm, and calling a rival is refused with the
        // not_yet key.
        assertTrue(run("Rv1", "murim rival").contains("[to Rv1] murimcraft.wall.rival.refuse.not_yet"));
    }

    @Test
    void lifedeathAcceptWithNoRequestIsRefused() {
        assertTrue(run("Rv2", "murim lifedeath accept").contains("[to Rv2] murimcraft.wall.lifedeath.refuse.none"));
    }

    @Test
    void atTheDuelWallARivalIsCalledOutAndALifeAndDeathDuelIsAskedAndAccepted() {
        // Rv3 is raised to realm 7 before calling, and the call then names a rival and announces
        // its arrival.
        run("Rv3", "murim cultivation realm 7");
        String out = run("Rv3", "murim rival");
        assertTrue(out.contains("[to Rv3] murimcraft.wall.rival.named[") && out.contains("[to Rv3] murimcraft.wall.rival.arrives["), out);
        run("Rv4", "murim cultivation realm 7");
        run("Rv5", "murim cultivation realm 7");
        // Rv4 challenges Rv5 by name; the sender and the target each get their own message, and
        // Rv5's accept starts the duel.
        out = run("Rv4", "murim lifedeath Rv5");
        assertTrue(out.contains("[to Rv4] murimcraft.wall.lifedeath.sent[") && out.contains("[to Rv5] murimcraft.wall.lifedeath.asked["), out);
        assertTrue(run("Rv5", "murim lifedeath accept").contains("murimcraft.wall.lifedeath.begin"));
    }
}
