package com.syrobex.murimcraft.realm;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RealmCommandTest {
    @Test
    void statusSumsTheFoundedRealmsHoldingsAndRefusesAnUnknownRealm() {
        String out = run("Re1", "murim realm status");
        assertTrue(out.contains("[to Re1] Divine Cult: ") && out.contains(" holdings (") && out.contains(" 1 palace)"), out);
        assertTrue(run("Re1", "murim realm status nosuch").contains("[to Re1] No realm for nosuch"));
    }

    @Test
    void vassalsAndArmyStatusReportAnEmptyRealm() {
        assertTrue(run("Re2", "murim realm vassals").contains("[to Re2] Divine Cult: no vassal sects."));
        assertTrue(run("Re2", "murim realm army status").contains("[to Re2] Divine Cult: no standing army."));
    }

    @Test
    void theRealmAiTakesADifficultyItsFileNamesAndRefusesAnother() {
        assertTrue(run("Re3", "murim realm ai alliance difficulty normal").contains("[to Re3] Murim Alliance AI on (normal)"));
        assertTrue(run("Re3", "murim realm ai cult difficulty nosuch")
                .contains("[to Re3] Unknown difficulty nosuch; choose one of [normal]"));
    }
}
