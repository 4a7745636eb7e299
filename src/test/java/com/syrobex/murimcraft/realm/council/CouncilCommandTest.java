package com.syrobex.murimcraft.realm.council;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CouncilCommandTest {
    @Test
    void statusOfTheDefaultRealmAndAnUnknownRealm() {
        String out = run("Co1", "murim realm council status");
        assertTrue(out.contains("[to Co1] The ") && out.contains("Divine Cult"), out);
        assertTrue(run("Co1", "murim realm council status nosuch").contains("[to Co1] No realm for nosuch"));
    }
}
