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
}
