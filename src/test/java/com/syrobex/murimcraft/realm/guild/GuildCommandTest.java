/*
 * Runs merchant guild commands. Status counts caravans for the default realm and refuses an
 * unknown one. A player raised by merit buys grain, which shows in status, while silk is refused.
 */
package com.syrobex.murimcraft.realm.guild;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GuildCommandTest {
    @Test
    void statusCountsTheCaravansAndRefusesAnUnknownRealm() {
        assertTrue(run("Gu1", "murim realm guild status")
                .contains("[to Gu1] The Divine Cult merchant guild: 0 caravans on the road, 0 arrived, 0 raided."));
        assertTrue(run("Gu1", "murim realm guild status nosuch").contains("[to Gu1] No realm for nosuch"));
    }

    @Test
    void aGovernorBuysListedGoodsAndTheGuildRefusesOthers() {
        run("Gu2", "murim sect set murimcraft:heavenly_demon");
        // 12000 merit gives Gu2 the rank to buy for the realm.
        run("Gu2", "murim merit Gu2 12000");
        assertTrue(run("Gu2", "murim realm guild buy silk 5").contains("[to Gu2] The guild does not deal in silk."));
        String out = run("Gu2", "murim realm guild buy grain 5");
        assertTrue(out.contains("[to Gu2] The guild sends caravan ") && out.contains(" with 5 grain from "), out);
        // The grain on the road now shows in the status line.
        assertTrue(run("Gu2", "murim realm guild status").contains(": 5 grain, "));
    }
}
