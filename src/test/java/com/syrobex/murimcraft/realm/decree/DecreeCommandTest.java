/*
 * Runs decree commands as named players. It checks the status of the default realm and of an
 * unknown one. It then takes a player from plain member to top seat and runs an issue, a refused
 * second issue and a lift.
 */
package com.syrobex.murimcraft.realm.decree;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DecreeCommandTest {
    @Test
    void statusSaysNoDecreeIsInForceAndRefusesAnUnknownRealm() {
        assertTrue(run("De1", "murim realm decree status").contains("[to De1] Divine Cult: no decree in force."));
        assertTrue(run("De1", "murim realm decree status nosuch").contains("[to De1] No realm for nosuch"));
    }

    @Test
    void theRealmsTopSeatDecreesOneAtATimeAndMayLiftIt() {
        run("De2", "murim sect set murimcraft:heavenly_demon");
        // As a plain member De2 is refused, since only the top seat may decree.
        assertTrue(run("De2", "murim realm decree issue levy").contains("[to De2] Only the realm's top seat may decree."));
        // 12000 merit makes De2 the realm's top seat, after which decrees go through.
        run("De2", "murim merit De2 12000");
        assertTrue(run("De2", "murim realm decree issue nosuch").contains("[to De2] No decree named nosuch"));
        assertTrue(run("De2", "murim realm decree issue levy").contains("[to De2] Decreed: murimcraft.decree.levy."));
        assertTrue(run("De2", "murim realm decree status").contains("Divine Cult: murimcraft.decree.levy in force"));
        // One decree stands at a time, so a second issue is refused until the first is lifted.
        assertTrue(run("De2", "murim realm decree issue levy").contains("A decree is already in force"));
        assertTrue(run("De2", "murim realm decree lift").contains("The decree is lifted."));
        assertTrue(run("De2", "murim realm decree status").contains("no decree in force."));
    }
}
