package com.syrobex.murimcraft.realm;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpyCommandTest {
    @Test
    void spyCommandsRefuseAPlayerOfNoRealm() {
        assertTrue(run("Sp1", "murim realm spy status").contains("[to Sp1] You belong to no realm."));
        assertTrue(run("Sp1", "murim realm spy recruit").contains("[to Sp1] You belong to no realm."));
    }
}
