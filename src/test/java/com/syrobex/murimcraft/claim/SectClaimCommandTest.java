/*
 * Runs the sect claim commands as players and matches the translation keys they are told, with
 * each key's arguments printed in brackets.
 */
package com.syrobex.murimcraft.claim;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The claim commands of {@link SectCommand}. */
class SectClaimCommandTest {
    @Test
    void claimsClaimAndUnclaimRefuseAPlayerWithoutASect() {
        // Cl1 is never given a sect, so claims, claim and unclaim each give the same no_sect
        // refusal.
        assertTrue(run("Cl1", "murim sect claims").contains("[to Cl1] murimcraft.claim.refuse.no_sect"));
        assertTrue(run("Cl1", "murim sect claim").contains("[to Cl1] murimcraft.claim.refuse.no_sect"));
        assertTrue(run("Cl1", "murim sect unclaim").contains("[to Cl1] murimcraft.claim.refuse.no_sect"));
    }

    @Test
    void aSectMemberWithNoClaimsClaimsTheHerbValleyOfThePlainsAndUnclaimsIt() {
        run("Cl2", "murim sect set murimcraft:wudang");
        String out = run("Cl2", "murim sect claims");
        // The header's arguments are the sect's name key, the number of claims held (0) and
        // ClaimRules.MAX_CLAIMS.
        assertTrue(out.contains("[to Cl2] murimcraft.claim.list.header[sect.murimcraft.wudang, 0, " + ClaimRules.MAX_CLAIMS + "]"), out);
        assertTrue(out.contains("murimcraft.claim.hint.no_chest"), out);
        out = run("Cl2", "murim sect claim");
        // With no argument, claim takes a herb valley, and the reply names that kind first.
        assertTrue(out.contains("[to Cl2] murimcraft.claim.claimed[murimcraft.claim.kind.herb_valley"), out);
        assertTrue(run("Cl2", "murim sect unclaim").contains("[to Cl2] murimcraft.claim.unclaimed"));
        // A second unclaim finds no claim of this sect there and is refused as not_ours.
        assertTrue(run("Cl2", "murim sect unclaim").contains("[to Cl2] murimcraft.claim.refuse.not_ours"));
    }
}
