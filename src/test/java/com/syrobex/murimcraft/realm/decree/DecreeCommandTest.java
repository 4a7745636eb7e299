package com.syrobex.murimcraft.realm.decree;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DecreeCommandTest {
    @Test
    void statusSaysNoDecreeIsInForceAndRefusesAnUnknownRealm() {
        assertTrue(run("De1", "murim realm decree status").contains("[to De1] Divine Cult: no decree in force."));
        assertTrue(run("De1", "murim realm decree status nosuch").contains("[to De1] No realm for nosuch"));
    }
}
