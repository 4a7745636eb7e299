package com.syrobex.murimcraft.cultivation;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The /murim rival and /murim lifedeath commands of {@link Rivals}. */
class RivalsCommandTest {
    @Test
    void rivalBeforeAnyDuelWallIsRefusedAsNotYet() {
        assertTrue(run("Rv1", "murim rival").contains("[to Rv1] murimcraft.wall.rival.refuse.not_yet"));
    }

    @Test
    void lifedeathAcceptWithNoRequestIsRefused() {
        assertTrue(run("Rv2", "murim lifedeath accept").contains("[to Rv2] murimcraft.wall.lifedeath.refuse.none"));
    }
}
