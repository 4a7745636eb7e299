/*
 * Runs murim cultivation commands for new players and checks the reply text. Realm 2 must read as
 * second_rate and qi 50 as the first qi value, and an unknown tribulation or method must be
 * refused.
 */
package com.syrobex.murimcraft.dev;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CultivateCommandTest {
    @Test
    void realmAndQiSetWhatCultivationThenShows() {
        assertTrue(run("Cv1", "murim cultivation realm 2").contains("[to Cv1] murim: updated 1 player(s)"));
        run("Cv1", "murim cultivation qi 50");
        String out = run("Cv1", "murim cultivation");
        assertTrue(out.contains("murimcraft.command.cultivation.realm[realm.murimcraft.second_rate]"), out);
        // Only the first qi argument is checked, so the match stops after "50, ".
        assertTrue(out.contains("murimcraft.command.cultivation.qi[50, "), out);
    }

    @Test
    void unknownTribulationAndMethodAreRefused() {
        assertTrue(run("Cv2", "murim cultivation tribulation nosuch").contains("[to Cv2] murim: unknown tribulation "));
        assertTrue(run("Cv2", "murim cultivation method murimcraft:nosuch")
                .contains("[to Cv2] murim: cannot use cultivation method murimcraft:nosuch"));
    }
}
