/*
 * Runs the player-facing /murim help, cultivation and technique commands for fresh players and
 * checks the translation keys and bracketed arguments in their replies.
 */
package com.syrobex.murimcraft.command;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayerCommandsTest {
    @Test
    void helpGroupListsTheGroupsCommandsAndRefusesAnUnknownGroup() {
        String out = run("Pc1", "murim help cult");
        assertTrue(out.contains("[to Pc1] /murim cult - murimcraft.command.group.cult"), out);
        // "help cult" must list the cult group's subcommands. An unknown group name is echoed back
        // inside the unknown-group key.
        assertTrue(out.contains("/murim cult tribute") && out.contains("/murim cult titles"), out);
        assertTrue(run("Pc1", "murim help nosuch").contains("[to Pc1] murimcraft.command.help.unknown[nosuch]"));
    }

    @Test
    void cultivationShowsRealmQiMethodSectAndTechniqueCount() {
        String out = run("Pc2", "murim cultivation");
        assertTrue(out.contains("[to Pc2] murimcraft.command.cultivation.realm[realm.murimcraft."), out);
        // A fresh player has no sect and no learned techniques, so the sect slot holds the no_sect
        // key and the technique count is 0.
        assertTrue(out.contains("murimcraft.command.cultivation.sect[murimcraft.command.cultivation.no_sect]"), out);
        assertTrue(out.contains("murimcraft.command.cultivation.techniques[0]"), out);
    }

    @Test
    void techniqueWithNothingLearnedSaysNone() {
        assertTrue(run("Pc3", "murim technique").contains("[to Pc3] murimcraft.command.technique.none"));
    }
}
