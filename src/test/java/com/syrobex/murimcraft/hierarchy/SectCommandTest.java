/*
 * Drives the sect and alliance ladders end to end through commands run by StartHarness, asserting
 * on the rendered message keys and their arguments. The harness keeps state between calls, which
 * every test relies on when it joins a sect and then reads the ladder, and names differ between
 * tests so one test's memberships never reach another. Seats go to whoever holds them first, so
 * the order of commands inside a test decides who is seated.
 */
package com.syrobex.murimcraft.hierarchy;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SectCommandTest {
    @Test
    void ladderRefusesANonMemberAndLeaveWarnsThenRefusesANonMember() {
        assertTrue(run("Se1", "murim sect").contains("[to Se1] murimcraft.sect.refuse.not_member"));
        // Without confirm, leave only warns, even for a non-member; the refusal comes with
        // confirm.
        assertTrue(run("Se1", "murim sect leave").contains("[to Se1] murimcraft.sect.leave.warn"));
        assertTrue(run("Se1", "murim sect leave confirm").contains("[to Se1] murimcraft.sect.leave.no_sect"));
    }

    @Test
    void aMemberSeesTheLadderAndLeaveConfirmDropsTheSect() {
        run("Se2", "murim sect set murimcraft:mount_hua");
        String out = run("Se2", "murim sect");
        assertTrue(out.contains("[to Se2] murimcraft.sect.ladder.you["), out);
        out = run("Se2", "murim sect leave confirm");
        assertTrue(out.contains("[to Se2] murimcraft.sect.leave.left[sect.murimcraft.mount_hua]"), out);
        assertTrue(run("Se2", "murim sect").contains("[to Se2] murimcraft.sect.refuse.not_member"));
    }

    @Test
    void theAllianceLadderSeatsByMeritAndRealmAndAStrongerChallengerTakesAFullSeat() {
        assertTrue(run("Se3", "murim sect alliance").contains("[to Se3] murimcraft.alliance.refuse.not_member"));
        for (String name : new String[] {"Se3", "Se4"}) {
            run(name, "murim sect set murimcraft:mount_hua");
            // Both players join and get the same 3000 alliance merit, so realm alone separates
            // them below.
            run(name, "murim sect alliance merit " + name + " 3000");
        }
        run("Se3", "murim cultivation realm 7");
        String out = run("Se3", "murim sect alliance");
        // Se3 takes the vice leader seat while it is still empty, at realm 7 and 3000 merit.
        assertTrue(out.contains("murimcraft.alliance.ladder.you[hierarchy.murimcraft.vice_leader, 3000, "), out);
        // the one vice leader seat is held, so the realm 8 member waits on the council until he wins it
        run("Se4", "murim cultivation realm 8");
        assertTrue(run("Se4", "murim sect alliance").contains("ladder.you[hierarchy.murimcraft.alliance_elder, "));
        out = run("Se4", "murim sect alliance challenge");
        // The challenge reports the seat won from its holder, and the loser drops to the council
        // rank.
        assertTrue(out.contains("[to Se4] murimcraft.alliance.seat.won[Se3, hierarchy.murimcraft.vice_leader]"), out);
        assertTrue(run("Se3", "murim sect alliance").contains("ladder.you[hierarchy.murimcraft.alliance_elder, "));
        // the leader's seat above is an NPC's
        assertTrue(run("Se4", "murim sect alliance challenge").contains("murimcraft.alliance.seat.nothing"));
    }

    @Test
    void theNamgungLadderSeatsThreeGrandEldersAndTheClanMasterSeatPassesFromItsNpc() {
        for (String name : new String[] {"Se5", "Se6", "Se7", "Se8"}) {
            run(name, "murim sect set murimcraft:namgung");
            run(name, "murim cultivation realm 6");
            // All four have the same realm and merit, so the ladder below leaves Se8 out of the
            // three grand elder seats.
            run(name, "murim merit " + name + " 2500");
        }
        assertTrue(run("Se7", "murim sect").contains("ladder.you[hierarchy.murimcraft.grand_elder, 2500, "));
        // the three seats are taken, so the fourth waits a rank lower
        String out = run("Se8", "murim sect");
        // The seats line reads 3 and 3 once every grand elder seat is taken.
        assertTrue(out.contains("ladder.you[hierarchy.murimcraft.clan_elder, 2500, ")
                && out.contains("murimcraft.sect.ladder.seats[3, 3]"), out);
        // a Life and Death grand elder succeeds the NPC's clan master seat without a bout
        run("Se5", "murim cultivation realm 8");
        // Se5 is raised to realm 8 and 6000 merit before challenging; the result is a succession,
        // not a bout, and the ladder then shows the clan master seat at 6000.
        run("Se5", "murim merit Se5 6000");
        out = run("Se5", "murim sect challenge");
        assertTrue(out.contains("murimcraft.sect.seat.succession[hierarchy.murimcraft.clan_master]"), out);
        assertTrue(run("Se5", "murim sect").contains("ladder.you[hierarchy.murimcraft.clan_master, 6000, "));
    }
}
