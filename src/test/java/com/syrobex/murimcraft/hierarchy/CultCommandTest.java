package com.syrobex.murimcraft.hierarchy;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CultCommandTest {
    @Test
    void cultTableTitlesAndTheMeritSetterRefuseANonMember() {
        assertTrue(run("Cu1", "murim cult").contains("[to Cu1] murimcraft.cult.refuse.not_member"));
        assertTrue(run("Cu1", "murim cult titles").contains("[to Cu1] murimcraft.cult.refuse.not_member"));
        assertTrue(run("Cu1", "murim merit Cu1 5").contains("[to Cu1] murimcraft.cult.refuse.not_member"));
    }

    @Test
    void theMeritSetterWritesTheMeritTheTableShows() {
        run("Cu2", "murim sect set murimcraft:heavenly_demon");
        String out = run("Cu2", "murim merit Cu2 500");
        assertTrue(out.contains("[to Cu2] murimcraft.cult.admin.merit[Cu2, 500, "), out);
        out = run("Cu2", "murim cult");
        assertTrue(out.contains("[to Cu2] murimcraft.cult.your_merit[500, "), out);
    }
}
