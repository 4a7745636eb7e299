/*
 * Runs the lint area command with a radius of 4 at an empty spot and expects a report of zero
 * hits.
 */
package com.syrobex.murimcraft.architecture.lint;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LintCommandTest {
    @Test
    void areaReportsNoHitsWhereNothingIsBuilt() {
        // Away from the blocks other tests place near the origin.
        player("Li1").setPos(-20000.5, 64, -20000.5);
        // Replies come back as lines prefixed with the receiving player's name.
        assertTrue(run("Li1", "murim lint area 4").contains("[to Li1] StructureLint: 0 hit(s) within 4"));
    }
}
