package com.syrobex.murimcraft.realm.quest;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PartyCommandTest {
    @Test
    void shareAndJoinWithoutAQuestAndCargoForAnUnknownEmployerAreRefused() {
        assertTrue(run("Pa1", "murim quest share 1").contains("[to Pa1] murimcraft.party.refused.no_quest"));
        assertTrue(run("Pa1", "murim quest join Nobody 1").contains("[to Pa1] murimcraft.party.refused.no_quest"));
        assertTrue(run("Pa1", "murim quest cargo crate murimcraft:nosuch 5")
                .contains("[to Pa1] murimcraft.employer.unknown[murimcraft:nosuch]"));
    }
}
