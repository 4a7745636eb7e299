package com.syrobex.murimcraft.faction;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FactionCommandTest {
    @Test
    void setWritesAStandingThatShowListsAndAnUnknownFactionIsRefused() {
        assertTrue(run("Fa1", "murim faction set Fa1 murimcraft:nosuch 5").contains("[to Fa1] murim: unknown faction murimcraft:nosuch"));
        String out = run("Fa1", "murim faction set Fa1 murimcraft:righteous -400");
        assertTrue(out.contains("[to Fa1] murim: faction updated for 1 player(s)"), out);
        out = run("Fa1", "murim faction show");
        assertTrue(out.contains("[to Fa1] faction.murimcraft.righteous: -400 faction_tier.murimcraft."), out);
    }
}
