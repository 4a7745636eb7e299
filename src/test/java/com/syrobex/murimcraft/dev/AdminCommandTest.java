/*
 * Command tests run murim admin commands as named players and check the feedback text the harness
 * captures. Each test uses a new player name, so no state carries between tests. The tests cover
 * deity and undeity between realm 8 and mortal, execute-as redirection, godmode, an unknown
 * technique, the stop and restore counts, and cast and fx of a known technique.
 */
package com.syrobex.murimcraft.dev;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import org.junit.jupiter.api.Test;

class AdminCommandTest {
    @Test
    void deityRaisesThePlayerAndUndeityRestoresIt() {
        String out = run("Ad1", "murim admin deity");
        assertTrue(out.contains("[to Ad1] murim: deity Ad1: realm 8, "), out);
        // Realm 8 reads as life_and_death in the cultivation report, and after undeity the report
        // reads mortal again.
        assertTrue(run("Ad1", "murim cultivation").contains("murimcraft.command.cultivation.realm[realm.murimcraft.life_and_death]"));
        assertTrue(run("Ad1", "murim admin undeity").contains("[to Ad1] murim: deity off for 1 player(s), cultivation restored"));
        assertTrue(run("Ad1", "murim cultivation").contains("murimcraft.command.cultivation.realm[realm.murimcraft.mortal]"));
    }

    @Test
    void executeAsRunsTheCommandForTheTarget() {
        StartHarness.player("Ad7");
        // Ad6 sends the command, but it runs as Ad7 in the Nether. The feedback goes to Ad6 and
        // names Ad7, and only Ad7 is raised.
        String out = run("Ad6", "execute in minecraft:the_nether positioned 0 80 0 as Ad7 positioned as @s run murim admin deity");
        assertTrue(out.contains("[to Ad6] murim: deity Ad7: realm 8, "), out);
        assertTrue(run("Ad7", "murim cultivation").contains("murimcraft.command.cultivation.realm[realm.murimcraft.life_and_death]"));
        assertTrue(run("Ad6", "murim cultivation").contains("murimcraft.command.cultivation.realm[realm.murimcraft.mortal]"));
    }

    @Test
    void godmodeTogglesAndAnUnknownTechniqueIsRefused() {
        assertTrue(run("Ad2", "murim admin godmode true").contains("[to Ad2] murim: godmode on for 1 player(s)"));
        assertTrue(run("Ad2", "murim admin godmode false").contains("[to Ad2] murim: godmode off for 1 player(s)"));
        assertTrue(run("Ad2", "murim admin cast murimcraft:nosuch").contains("[to Ad2] murim: unknown technique murimcraft:nosuch"));
    }

    @Test
    void stopAndRestoreReportWhatTheyUndid() {
        // A new player has nothing running and nothing to restore, so both counts are 0.
        assertTrue(run("Ad3", "murim admin stop").contains("[to Ad3] murim: stopped 0 running effect(s)"));
        assertTrue(run("Ad3", "murim admin restore").contains("[to Ad3] murim: restoring 0 block(s)"));
    }

    @Test
    void adminCastAndFxPlayAKnownTechnique() {
        assertTrue(run("Ad4", "murim admin cast murimcraft:plum_cleave").contains("[to Ad4] murim: cast murimcraft:plum_cleave by 1 player(s)"));
        assertTrue(run("Ad5", "murim admin fx murimcraft:plum_cleave").contains("[to Ad5] murim: fx murimcraft:plum_cleave by 1 player(s)"));
    }
}
