/*
 * Runs murim domain and technique commands for new players and checks their feedback. An unknown
 * domain is refused, and close reports closed even when no domain is open. An element domain opens
 * at radius 16, tier 1, and a learned domain technique, cast with qi, opens its own domain.
 */
package com.syrobex.murimcraft.domain;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.server.level.ServerPlayer;

class DomainCommandTest {
    @Test
    void anUnknownDomainIsRefusedAndCloseSaysSo() {
        assertTrue(run("Do1", "murim domain open murimcraft:nosuch").contains("[to Do1] murim: unknown domain murimcraft:nosuch"));
        assertTrue(run("Do1", "murim domain close").contains("[to Do1] murim: domain closed"));
    }

    @Test
    void anElementDomainOpensAndADomainTechniqueCastsItsOwn() {
        // Away from the spawn, where the domain of a ticking NPC that another test duels there may still stand.
        for (String name : new String[] {"Do2", "Do3"}) {
            ServerPlayer p = StartHarness.player(name);
            // Both players move to the same spot before any domain opens.
            p.teleportTo(p.level(), 9301.5, 64, 9301.5, 0f, 0f);
        }
        assertTrue(run("Do2", "murim domain open murimcraft:wood").contains("[to Do2] murim: domain murimcraft:wood r=16.0 tier 1 -> opened"));
        assertTrue(run("Do2", "murim domain close").contains("[to Do2] murim: domain closed"));
        run("Do3", "murim technique learn murimcraft:eternal_blossom_domain");
        // Qi is filled before the cast, which must answer ok and report that a domain opened.
        run("Do3", "murim cultivation qi 100");
        String out = run("Do3", "murim technique cast murimcraft:eternal_blossom_domain");
        assertTrue(out.contains("[to Do3] murim: cast murimcraft:eternal_blossom_domain -> ok")
                && out.contains("murimcraft.domain.opened"), out);
    }
}
