/*
 * Drives the war and admin commands through the start harness as named players and matches the
 * chat lines sent back. The tests cover the battle-size and offline-destruction game rules, the
 * declaration checks and war list, the table rank-floor game rule and its bounds, and the emerald
 * cost of enlisting.
 */
package com.syrobex.murimcraft.war;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;

class WarCommandsTest {
    @Test
    void battleSizeAndOfflineDestructionAreKeptAsGameRules() {
        // The setter echoes the new size, and a bare query reads it back.
        assertTrue(run("Wa1", "murim admin battlesize 50").contains("[to Wa1] Battle size set to 50 per side"));
        assertTrue(run("Wa1", "murim admin battlesize").contains("[to Wa1] Battle size: 50 per side"));
        run("Wa1", "murim admin offline_sect_destruction false");
        assertTrue(run("Wa1", "murim admin offline_sect_destruction").contains("[to Wa1] offline_sect_destruction: false"));
        // Puts both rules back to 16 and true once the checks are done.
        run("Wa1", "murim admin battlesize 16");
        run("Wa1", "murim admin offline_sect_destruction true");
    }

    @Test
    void declareRefusesABadSizeAndANonMemberAndAcceptsAnOverride() {
        String d = "murim war declare murimcraft:heavenly_demon murimcraft:wudang ";
        // The size word is checked before membership, so a bad size is reported even for a
        // non-member.
        assertTrue(run("Wa2", d + "tiny claim_site").contains("[to Wa2] size is small, medium or large;"));
        assertTrue(run("Wa2", d + "small claim_site")
                .contains("[to Wa2] only a member of the attacking sect can declare, unless override"));
        // Neither refusal created a war.
        assertTrue(run("Wa2", "murim war list").contains("[to Wa2] No wars."));
        // override lets a non-member declare, and the new war is listed as active and small, at
        // score 0.0.
        String out = run("Wa2", d + "small claim_site override");
        assertTrue(out.contains("[to Wa2] Declared war-"), out);
        out = run("Wa2", "murim war list");
        assertTrue(out.contains(" active murimcraft:heavenly_demon vs murimcraft:wudang small score 0.0"), out);
    }

    @Test
    void anOperatorSetsTheBattleTableRankFloorByGameruleWithinItsBounds() {
        String rule = "gamerule murimcraft:murim_war_table_min_rank";
        // Rank 3 is accepted and reads back as the fourth ladder rung, while 4 is rejected as out
        // of bounds.
        String out = run("Wa4", rule + " 3");
        assertTrue(out.contains("[to Wa4] commands.gamerule.set[murimcraft:murim_war_table_min_rank, 3]"), out);
        assertEquals(HierarchyCommanderGate.Ladder.values()[3], WarTableAccess.minRank(StartHarness.server()));
        assertTrue(run("Wa4", rule + " 4").contains("[to Wa4] Bad game rule value 4"));
        assertTrue(run("Wa4", rule).contains("[to Wa4] commands.gamerule.query[murimcraft:murim_war_table_min_rank, 3]"));
        // Sets the floor to 1 after the checks.
        run("Wa4", rule + " 1");
    }

    @Test
    void enlistAsksForTheEmeraldsItCosts() {
        // Wa3 is refused with the emerald translation key, whose arguments follow the bracket.
        assertTrue(run("Wa3", "murim war enlist murimcraft:wudang").contains("[to Wa3] murimcraft.war.enlist.refuse.emeralds["));
    }
}
