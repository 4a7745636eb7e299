/*
 * Runs murim faction commands for one player and reads standings back from the murim faction show
 * output, matching translation keys and numbers.
 */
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
        // Only the tier key prefix is matched; the tier name itself is not pinned.
        assertTrue(out.contains("[to Fa1] faction.murimcraft.righteous: -400 faction_tier.murimcraft."), out);
    }

    @Test
    void aDeedMovesItsFactionAndSpillsToTheOthersByRelation() {
        String out = run("Fa2", "murim faction deed Fa2 kill_villager");
        assertTrue(out.contains("[to Fa2] murim: deed kill_villager for 1 player(s)"), out);
        out = run("Fa2", "murim faction show");
        // kill_villager moves righteous to -100 and spills +50 onto demonic.
        assertTrue(out.contains("faction.murimcraft.righteous: -100 ") && out.contains("faction.murimcraft.demonic: 50 "), out);
        // with a target only that faction moves by the deed
        run("Fa2", "murim faction deed Fa2 desert_sect murimcraft:demonic");
        out = run("Fa2", "murim faction show");
        // After the targeted deed, demonic goes from 50 to -50 and righteous from -100 to -50. The
        // trailing spaces stop a value such as -50 from matching -500.
        assertTrue(out.contains("faction.murimcraft.demonic: -50 ") && out.contains("faction.murimcraft.righteous: -50 "), out);
        // a deed no faction defines leaves the standing as it is
        run("Fa2", "murim faction deed Fa2 nosuch_deed");
        assertTrue(run("Fa2", "murim faction show").contains("faction.murimcraft.demonic: -50 "));
    }
}
