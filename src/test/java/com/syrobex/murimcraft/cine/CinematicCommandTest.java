package com.syrobex.murimcraft.cine;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CinematicCommandTest {
    @Test
    void anUnknownCutsceneIsRefusedAndStopCountsThePlayers() {
        assertTrue(run("Ci1", "murim cinematic murimcraft:nosuch").contains("[to Ci1] murim: unknown cutscene murimcraft:nosuch"));
        assertTrue(run("Ci1", "murim cinematic stop").contains("[to Ci1] murim: stopped 1 player(s)"));
    }
}
