/*
 * Checks that "murim debug perf" prints a header and a cultivation row as translation keys, with
 * their arguments in brackets. It also checks that "perf reset" answers with its own key.
 */
package com.syrobex.murimcraft.command;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PerfCommandTest {
    @Test
    void perfReportsTheSectionsAndResetSaysSo() {
        String out = run("Pf1", "murim debug perf");
        assertTrue(out.contains("[to Pf1] murimcraft.perf.header["), out);
        assertTrue(out.contains("[to Pf1] murimcraft.perf.row[murimcraft.perf.section.cultivation, cultivation, "), out);
        assertTrue(run("Pf1", "murim debug perf reset").contains("[to Pf1] murimcraft.perf.reset"));
    }
}
