package com.syrobex.murimcraft.realm.council;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CouncilCommandTest {
    @Test
    void statusOfTheDefaultRealmAndAnUnknownRealm() {
        // Co1 belongs to no sect, so status shows the Divine Cult's council.
        String out = run("Co1", "murim realm council status");
        assertTrue(out.contains("[to Co1] The ") && out.contains("Divine Cult"), out);
        assertTrue(run("Co1", "murim realm council status nosuch").contains("[to Co1] No realm for nosuch"));
    }

    @Test
    void theTitleHoldersSitOnTheCouncilAndDecideAWarTheRealmsTopSeatProposes() {
        // The NPC title holder already sits before any player joins the council.
        assertTrue(run("Co2", "murim realm council status").contains("Do Gwi-saeng (elder, NPC)"));
        run("Co2", "murim sect set murimcraft:heavenly_demon");
        // Without merit Co2 holds no seat, so proposing and voting are refused.
        assertTrue(run("Co2", "murim realm council propose alliance").contains("Only a council member or the realm's top seat"));
        assertTrue(run("Co2", "murim realm council vote yes").contains("[to Co2] You do not sit on your realm's council."));
        // 12000 merit lifts Co2 to the realm's top seat, which may propose.
        run("Co2", "murim merit Co2 12000");
        // the absent title holders vote by rule at once, so the motion is decided; this casus is not one of a
        // small war, so an approval ends in a refused declaration and no war either way
        String out = run("Co2", "murim realm council propose alliance small supremacy");
        assertTrue(out.contains("[to Co2] The Council of Elders ") && out.contains(" war on the Murim Alliance, ")
                && out.contains(" by rule).") && !out.contains("murimcraft.war.declared"), out);
    }
}
