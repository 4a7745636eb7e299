/*
 * Drives the murim event encounter command by name and checks the captured text. An unknown id is
 * refused, stop reports itself, and a shipped encounter prints its message key and a start line.
 */
package com.syrobex.murimcraft.encounter;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EncounterCommandTest {
    @Test
    void anUnknownEncounterIsRefusedAndStopSaysSo() {
        assertTrue(run("En1", "murim event encounter murimcraft:nosuch").contains("[to En1] murim: no encounter murimcraft:nosuch"));
        assertTrue(run("En1", "murim event encounter stop").contains("[to En1] murim: encounter stopped"));
    }

    @Test
    void aShippedEncounterStartsWithItsActorsAndItsMessage() {
        String out = run("En2", "murim event encounter murimcraft:patrol_cult_raiders");
        assertTrue(out.contains("murimcraft.encounter.patrol.cult_raiders")
                && out.contains("[to En2] murim: encounter murimcraft:patrol_cult_raiders at "), out);
        // Stops the encounter so it does not carry into other tests.
        run("En2", "murim event encounter stop");
    }
}
