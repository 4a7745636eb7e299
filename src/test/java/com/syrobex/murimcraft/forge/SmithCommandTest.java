/*
 * Runs the murim smith commands through the harness and reads their translation-key replies.
 * points sets a player's smith points, rank reports rank and points, books learn refuses an
 * unknown name, books all grants every forge book and books reset takes them back.
 */
package com.syrobex.murimcraft.forge;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SmithCommandTest {
    @Test
    void pointsSetTheSmithPointsRankReportsAndAnUnknownBookIsRefused() {
        assertTrue(run("Sm1", "murim smith points Sm1 7").contains("[to Sm1] murimcraft.command.smith.points[Sm1, 7]"));
        // With 7 points the player is still at rank 0.
        assertTrue(run("Sm1", "murim smith rank Sm1").contains("[to Sm1] murimcraft.command.smith.rank[Sm1, murimcraft.smith.rank.0, 7, "));
        // The rest of the line, spaces included, is taken as the book name and echoed in the
        // refusal.
        assertTrue(run("Sm1", "murim smith books Sm1 learn no such book")
                .contains("[to Sm1] murimcraft.command.smith.no_book[no such book]"));
    }
    @Test
    void booksAllGrantsEveryForgeBookAndResetTakesThemBack() {
        assertTrue(run("Sm2", "murim smith books Sm2 all").contains("[to Sm2] murimcraft.command.smith.all[Sm2]"));
        assertTrue(SmithMastery.of(player("Sm2")).read("murimcraft:pattern_book"));
        // The rank report ends with the ids of the learned books.
        assertTrue(run("Sm2", "murim smith rank Sm2").contains(", murimcraft:pattern_book]"));
        assertTrue(run("Sm2", "murim smith books Sm2 reset").contains("[to Sm2] murimcraft.command.smith.reset[Sm2]"));
        assertFalse(SmithMastery.of(player("Sm2")).read("murimcraft:pattern_book"));
    }
}
