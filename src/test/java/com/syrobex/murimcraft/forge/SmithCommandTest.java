package com.syrobex.murimcraft.forge;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SmithCommandTest {
    @Test
    void pointsSetTheSmithPointsRankReportsAndAnUnknownBookIsRefused() {
        assertTrue(run("Sm1", "murim smith points Sm1 7").contains("[to Sm1] murimcraft.command.smith.points[Sm1, 7]"));
        assertTrue(run("Sm1", "murim smith rank Sm1").contains("[to Sm1] murimcraft.command.smith.rank[Sm1, murimcraft.smith.rank.0, 7, "));
        assertTrue(run("Sm1", "murim smith books Sm1 learn no such book")
                .contains("[to Sm1] murimcraft.command.smith.no_book[no such book]"));
    }
}
