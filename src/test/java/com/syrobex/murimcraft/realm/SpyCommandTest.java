/*
 * Runs spy commands as named players. A player of no realm is refused. A player who joins the cult
 * recruits a spy, reads its id from the status listing, then recalls and dismisses it by that id.
 */
package com.syrobex.murimcraft.realm;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class SpyCommandTest {
    @Test
    void spyCommandsRefuseAPlayerOfNoRealm() {
        assertTrue(run("Sp1", "murim realm spy status").contains("[to Sp1] You belong to no realm."));
        assertTrue(run("Sp1", "murim realm spy recruit").contains("[to Sp1] You belong to no realm."));
    }

    @Test
    void aRecruitedSpyIsNamedByItsIdToRecallAndDismiss() {
        player("Sp2").setGameMode(GameType.CREATIVE);
        run("Sp2", "murim sect set " + RealmFactions.CULT_ID);
        assertTrue(run("Sp2", "murim realm spy recruit").contains("[to Sp2] Recruited a spy for "));
        // Status lists each spy on an indented line as an id ending in #spy and a number, then ":
        // cover"; the group takes that id.
        Matcher m = Pattern.compile("\n  (\\S+#spy\\d+): cover").matcher(run("Sp2", "murim realm spy status"));
        assertTrue(m.find());
        String id = m.group(1);
        // A spy just recruited is still at home, so recall answers that instead of sending it
        // back.
        assertTrue(run("Sp2", "murim realm spy recall " + id).contains("[to Sp2] That spy is at home."));
        assertTrue(run("Sp2", "murim realm spy dismiss " + id).contains("[to Sp2] Dismissed " + id + "."));
    }
}
