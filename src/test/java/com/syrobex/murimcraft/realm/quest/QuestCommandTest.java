package com.syrobex.murimcraft.realm.quest;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QuestCommandTest {
    @Test
    void acceptAwayFromAGiverTrackOfAnUnknownQuestAndAbandonWithoutAHuntAreRefused() {
        assertTrue(run("Qu1", "murim quest accept 1").contains("[to Qu1] murimcraft.quest.refused.not_a_giver"));
        assertTrue(run("Qu1", "murim quest track 1").contains("[to Qu1] murimcraft.quest.no_such"));
        assertTrue(run("Qu1", "murim quest abandon hunt").contains("[to Qu1] murimcraft.mission.hunt.none"));
    }
}
