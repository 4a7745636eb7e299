package com.syrobex.murimcraft.domain;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DomainCommandTest {
    @Test
    void anUnknownDomainIsRefusedAndCloseSaysSo() {
        assertTrue(run("Do1", "murim domain open murimcraft:nosuch").contains("[to Do1] murim: unknown domain murimcraft:nosuch"));
        assertTrue(run("Do1", "murim domain close").contains("[to Do1] murim: domain closed"));
    }
}
