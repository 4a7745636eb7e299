package com.syrobex.murimcraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** A start of its own outside production (fml.production=false) with Curios marked loaded (start.mods=curios). */
class DevStartJobTest {
    private static String seen;

    /**
     * Synchronized and memoised, so the fresh start runs once, shared by all three tests in any
     * order.
     */
    private static synchronized String start() throws Exception {
        if (seen == null) {
            seen = StartHarness.fresh(Map.of("fml.production", "false", "start.mods", "curios"),
                    "test run murimcraft:gamerule_default", "test run murimcraft:cultivation_hardcore_wipe");
        }
        return seen;
    }

    @Test
    void testRunRunsTheNamedGameTestAndTellsItPassed() throws Exception {
        // The whole start output is the failure message.
        assertTrue(start().contains("[to Player] murimcraft:gamerule_default passed"), seen);
    }

    @Test
    void handingASectMemberWithInnerQiTheSectsMethodsEnds() throws Exception {
        // The hand-out asks the body's qi type, which once asked the method by handing it again, endlessly.
        assertTrue(start().contains("[to Player] murimcraft:cultivation_hardcore_wipe passed"), seen);
    }

    @Test
    void withCuriosMarkedLoadedTheGearSlotsAreCurios() throws Exception {
        start();
        // Loaded through the fresh start's loader, because this test's own loader holds the shared
        // start's copy of the class.
        Object backend = Class.forName("com.syrobex.murimcraft.gear.GearSlots", true, StartHarness.freshLoader)
                .getMethod("backend").invoke(null);
        assertTrue((Boolean) backend.getClass().getMethod("curios").invoke(backend), backend.toString());
    }
}
