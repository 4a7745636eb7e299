/*
 * Runs realm commands as named players through the start harness and checks the chat replies. The
 * army tests join the cult, recruit at the cult's palace and disband the new army at the end. The
 * last one calls RealmMarch directly to set an order's steps in a chosen sequence.
 */
package com.syrobex.murimcraft.realm;

import static com.syrobex.murimcraft.StartHarness.run;
import static com.syrobex.murimcraft.StartHarness.server;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class RealmCommandTest {
    @Test
    void statusSumsTheFoundedRealmsHoldingsAndRefusesAnUnknownRealm() {
        String out = run("Re1", "murim realm status");
        // The reply is passed as the failure message, so a mismatch shows what was said.
        assertTrue(out.contains("[to Re1] Divine Cult: ") && out.contains(" holdings (") && out.contains(" 1 palace)"), out);
        assertTrue(run("Re1", "murim realm status nosuch").contains("[to Re1] No realm for nosuch"));
    }

    @Test
    void vassalsAndArmyStatusReportTheRealm() {
        // The bandit camps near the cult's holdings are its vassal sects from the founding on.
        assertTrue(run("Re2", "murim realm vassals").matches("(?s).*\\[to Re2\\] Divine Cult: \\d+ vassal sects, power \\d+.*"));
        assertTrue(run("Re2", "murim realm army status").contains("[to Re2] Divine Cult: no standing army."));
    }

    @Test
    void officerPostsWithColonKeysGoToAnNpcAndToAPlayer() {
        // Realm.found returns the ledger, whose cult palace is picked by faction and tier.
        RealmLedger ledger = Realm.found(server());
        String palace = ledger.holdings().stream().filter(h -> h.faction().equals(RealmFactions.CULT_ID)
                && h.tier == HoldingTier.PALACE).findFirst().orElseThrow().name;
        run("Re3", "murim sect set " + RealmFactions.CULT_ID);
        // The armies held before recruiting; the new army is the one not in this list.
        List<RealmArmy> before = ledger.armies();
        assertTrue(run("Re3", "murim realm army recruit infantry 10 " + palace).contains(" raised 10 infantry for "));
        String id = ledger.armies().stream().filter(a -> !before.contains(a)).findFirst().orElseThrow().id;
        // Post keys hold colons, so they are quoted to reach the command as one argument.
        String out = run("Re3", "murim realm army officer " + id + " \"company:infantry:1\" npc");
        assertTrue(out.contains("[to Re3] murimcraft.realm.army.officer.npc[" + id + ", company:infantry:1]"), out);
        // Assigns the second post to Re3, so the listing shows it held by that player.
        run("Re3", "murim realm army officer " + id + " \"company:infantry:2\" Re3");
        out = run("Re3", "murim realm army officer " + id);
        assertTrue(out.contains("[to Re3] murimcraft.realm.army.officer.list[" + id + ", company:infantry:2 = Re3]"), out);
        run("Re3", "murim realm army disband " + id);
    }

    @Test
    void anArmyHaltedWhileItsRouteIsPlannedStaysHaltedWhenTheRouteLands() {
        RealmLedger ledger = Realm.found(server());
        Holding palace = ledger.holdings().stream().filter(h -> h.faction().equals(RealmFactions.CULT_ID)
                && h.tier == HoldingTier.PALACE).findFirst().orElseThrow();
        run("Re4", "murim sect set " + RealmFactions.CULT_ID);
        run("Re4", "murim realm army recruit infantry 10 " + palace.name);
        // An army at the palace with no order is the one just raised.
        RealmArmy army = ledger.armies().stream().filter(a -> palace.id.key().equals(a.at) && a.order == null)
                .findFirst().orElseThrow();
        // Orders a march 200 blocks east, halts it, and only then lands the planned straight
        // route; the halt must outlast the route's arrival.
        RealmMarch.orderField(ledger, army, army.x + 200, army.z, List.of());
        RealmMarch.halt(ledger, army);
        RealmMarch.planned(ledger, army.id, RealmMarch.fieldKey(army.x + 200, army.z),
                RealmMarch.straight(army.x, army.z, army.x + 200, army.z));
        assertTrue(army.order.halted());
        run("Re4", "murim realm army disband " + army.id);
    }
}
