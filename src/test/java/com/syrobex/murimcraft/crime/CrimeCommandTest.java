/*
 * Exercises the crime commands: a bounty set and cleared as shown by "murim crime", hunters sent
 * after a player with no standing, and a wanted poster handed to the caller.
 */
package com.syrobex.murimcraft.crime;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CrimeCommandTest {
    @Test
    void bountySetsALineThatCrimeListsAndZeroClearsIt() {
        // A player with no bounty gets the clean key. A wudang bounty of 500 adds a line with the
        // sect key, the amount and a tier key, and a bounty of 0 brings the clean reply back.
        assertTrue(run("Cr1", "murim crime").contains("[to Cr1] murimcraft.command.crime.clean"));
        assertTrue(run("Cr1", "murim crime bounty wudang 500").contains("[to Cr1] murim: bounty wudang = 500 for 1 player(s)"));
        String out = run("Cr1", "murim crime");
        assertTrue(out.contains("[to Cr1] murimcraft.command.crime.title"), out);
        assertTrue(out.contains("murimcraft.command.crime.line[sect.murimcraft.wudang, 500, murimcraft.crime.tier."), out);
        run("Cr1", "murim crime bounty wudang 0");
        assertTrue(run("Cr1", "murim crime").contains("[to Cr1] murimcraft.command.crime.clean"));
    }

    @Test
    void huntersSkipAPlayerWhoIsNeitherNotoriousNorADeserter() {
        // player("Cr3") is called first so the target exists before Cr2 names it. The command
        // reports the skip and 0 players hunted.
        player("Cr3");
        String out = run("Cr2", "murim hunters Cr3");
        assertTrue(out.contains("[to Cr2] murim: Cr3 is neither Notorious here nor a Cult deserter"), out);
        assertTrue(out.contains("[to Cr2] murim: hunters sent after 0 player(s)"), out);
    }

    @Test
    void posterPutsAWantedPosterInTheCallersInventory() {
        // Cr5 is likewise created first. The poster lands in the inventory of the caller, Cr4.
        player("Cr5");
        run("Cr4", "murim poster Cr5 wudang");
        assertTrue(player("Cr4").getInventory().contains(s -> s.is(WantedPosters.POSTER.get())));
    }
}
