package com.syrobex.murimcraft.forge.artifact;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArtifactCommandTest {
    @Test
    void listShowsTheLedgerAndIssueRefusesAnUnknownArtifact() {
        assertTrue(run("Ar1", "murim artifact list").contains("[to Ar1] Artifact ledger: "));
        assertTrue(run("Ar1", "murim artifact issue murimcraft:nosuch").contains("[to Ar1] Unknown artifact murimcraft:nosuch"));
    }
}
