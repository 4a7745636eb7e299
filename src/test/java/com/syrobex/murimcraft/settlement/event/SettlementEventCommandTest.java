package com.syrobex.murimcraft.settlement.event;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SettlementEventCommandTest {
    @Test
    void startRunsAnEventThatStopEndsAndAStopWithNothingRunningIsRefused() {
        String out = run("Ev1", "murim event bandit start");
        assertTrue(out.contains("[to Ev1] murimcraft.event.command.start[murimcraft.event.bandit_raid.name, "), out);
        assertTrue(run("Ev1", "murim event bandit stop").contains("[to Ev1] murimcraft.event.command.stop"));
        assertTrue(run("Ev1", "murim event bandit stop").contains("[to Ev1] murimcraft.event.command.none"));
        assertTrue(run("Ev1", "murim event horde stop").contains("[to Ev1] murimcraft.event.horde.command.none"));
    }

    @Test
    void theFamineQuotesThePriceOfItsProfile() {
        assertTrue(run("Ev2", "murim event famine").contains("[to Ev2] murimcraft.event.famine.start[the village, three]"));
        assertTrue(run("Ev2", "murim event famine stop").contains("[to Ev2] murimcraft.event.command.stop"));
    }
}
