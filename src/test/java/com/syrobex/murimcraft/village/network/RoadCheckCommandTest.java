/*
 * Runs the roads check command for a fresh player where no road is built and expects radius 32
 * with each counted fault class at zero.
 */
package com.syrobex.murimcraft.village.network;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RoadCheckCommandTest {
    @Test
    void checkCountsNoFaultsWhereNoRoadIsBuilt() {
        assertTrue(run("Rc1", "murim roads check").contains("[to Rc1] roads check r=32: R1 (>0.5) 0, R3 (>1) 0, R4 stairs 0, R5 headroom 0"));
    }
}
