package com.syrobex.murimcraft.innerworld;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InnerWorldCommandTest {
    @Test
    void leaveRefusesAPlayerWhoIsNotInside() {
        assertTrue(run("Iw1", "murim innerworld leave").contains("[to Iw1] murimcraft.inner_world.cmd.not_inside[Iw1]"));
    }
}
