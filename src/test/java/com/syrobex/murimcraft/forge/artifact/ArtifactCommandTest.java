/*
 * Drives the artifact commands as chat text through the start harness and matches the feedback
 * sent to the calling player. One test covers the ledger list and an unknown id. The other follows
 * one artifact from issue, through the ledger and its whereabouts, to its return, checking the
 * player's inventory at each end.
 */
package com.syrobex.murimcraft.forge.artifact;

import static com.syrobex.murimcraft.BlockUse.count;
import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArtifactCommandTest {
    @Test
    void listShowsTheLedgerAndIssueRefusesAnUnknownArtifact() {
        assertTrue(run("Ar1", "murim artifact list").contains("[to Ar1] Artifact ledger: "));
        assertTrue(run("Ar1", "murim artifact issue murimcraft:nosuch").contains("[to Ar1] Unknown artifact murimcraft:nosuch"));
    }
    @Test
    void issueHandsACopyToThePlayerTheLedgerListsItAndReturnSendsItHome() {
        String out = run("Ar2", "murim artifact issue murimcraft:chunjun");
        assertTrue(out.contains("[to Ar2] Issued murimcraft:chunjun copy 1 (serial "), out);
        assertTrue(count(player("Ar2"), s -> s.is(Artifacts.CHUNJUN.get())) == 1);
        assertTrue(run("Ar2", "murim artifact list").contains("murimcraft:chunjun copy 1 (serial "));
        // After issue, where reports the holder state as HELD_PLAYER with the player's name; after
        // return the same query reads UNCLAIMED.
        assertTrue(run("Ar2", "murim artifact where murimcraft:chunjun").contains(": HELD_PLAYER Ar2"));
        assertTrue(run("Ar2", "murim artifact return murimcraft:chunjun")
                .contains("[to Ar2] murimcraft:chunjun copy 1 waits at its home again"));
        assertTrue(count(player("Ar2"), s -> s.is(Artifacts.CHUNJUN.get())) == 0);
        assertTrue(run("Ar2", "murim artifact where murimcraft:chunjun").contains(": UNCLAIMED "));
    }
}
