/*
 * Runs career commands as a player standing away from a desk. Both return the desk.away refusal,
 * even apply with an unknown faction id, so the desk refusal takes precedence over the unknown
 * faction.
 */
package com.syrobex.murimcraft.strategy;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StrategyCommandsTest {
    @Test
    void careerCommandsRefuseAPlayerAwayFromADesk() {
        assertTrue(run("St1", "murim career desk").contains("[to St1] murimcraft.strategy.desk.away"));
        assertTrue(run("St1", "murim career apply murimcraft:nosuch").contains("[to St1] murimcraft.strategy.desk.away"));
    }
}
