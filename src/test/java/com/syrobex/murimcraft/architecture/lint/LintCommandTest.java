package com.syrobex.murimcraft.architecture.lint;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LintCommandTest {
    @Test
    void areaReportsNoHitsWhereNothingIsBuilt() {
        assertTrue(run("Li1", "murim lint area 4").contains("[to Li1] StructureLint: 0 hit(s) within 4"));
    }
}
