/*
 * Checks the command chain in Chain: post ids for general, battalion, company and team with their
 * text keys, dealing companies into battalions from men per unit type, which standing order a team
 * obeys, fallen posts with replacement and rallies, turning companies toward flank threats, and
 * how the share of men under each order scales damage. Each Chain here is filled by sync before
 * its battalion, order, fall and rally methods are used.
 */
package com.syrobex.murimcraft.war.mass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.war.UnitType;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ChainTest {
    /**
     * UnitType ordinals, used as the type index in post ids and in the men-per-type array.
     */
    private static final int INF = UnitType.INFANTRY.ordinal(), CAV = UnitType.CAVALRY.ordinal();

    @Test
    void postIdsCarryLevelTypeAndIndexAndRoundTripThroughTheirKeys() {
        // The id carries level, type and both indexes; keys print the indexes one-based, so 9 and
        // 2 show as 10 and 3.
        int team = Chain.team(CAV, 9, 2);
        assertEquals(Chain.LEADER, Chain.level(team));
        assertEquals(CAV, Chain.typeOf(team));
        assertEquals(2, Chain.companyIndex(team));
        assertEquals("team:cavalry:10:3", Chain.key(team));
        // Parsing ignores case and surrounding spaces.
        assertEquals(team, Chain.parse(" Team:Cavalry:10:3 "));
        int co = Chain.company(INF, 5);
        assertEquals("company:infantry:6", Chain.key(co));
        assertEquals(co, Chain.parse(Chain.key(co)));
        assertEquals(Chain.battalion(3), Chain.parse("battalion:4"));
        assertEquals(Chain.general(), Chain.parse("general"));
        // A zero index, the 1:5 team form, an unknown type name and a missing part each parse to
        // -1.
        assertEquals(-1, Chain.parse("battalion:0"));
        assertEquals(-1, Chain.parse("team:cavalry:1:5"));
        assertEquals(-1, Chain.parse("company:dragons:1"));
        assertEquals(-1, Chain.parse("team:cavalry"));
        // Rank runs from 1 for a team up to 4 for the general.
        assertEquals(4, Chain.rank(Chain.general()));
        assertEquals(1, Chain.rank(team));
    }

    @Test
    void companiesAreDealtFourToABattalionAndTeamsAnswerUpTheChain() {
        Chain c = new Chain();
        // 10 squads of infantry: 3 companies; 5 squads of cavalry: 2 companies
        c.sync(new int[]{48 * 10, 0, 48 * 5, 0, 0});
        assertEquals(3, Chain.companies(48 * 9));
        // Infantry companies 0 to 2 and cavalry company 0 fill battalion 0 with four, and cavalry
        // company 1 starts battalion 1.
        assertEquals(0, c.battalionOf(Chain.company(INF, 2)));
        assertEquals(0, c.battalionOf(Chain.company(CAV, 0)));
        assertEquals(1, c.battalionOf(Chain.company(CAV, 1)));
        int team = Chain.team(CAV, 4, 1);
        // Above a team come its company, that company's battalion, then the general; under also
        // holds for a post and itself.
        assertEquals(List.of(Chain.company(CAV, 1), Chain.battalion(1), Chain.general()), c.above(team));
        assertTrue(c.under(team, Chain.battalion(1)));
        assertFalse(c.under(team, Chain.battalion(0)));
        assertTrue(c.under(team, team));
        // A company index beyond those dealt answers straight to the general.
        assertEquals(Chain.general(), c.parent(Chain.company(INF, 40)));
    }

    @Test
    void aSeniorStandingOrderCountermandsAndANewOrderClearsThoseBelow() {
        Chain c = new Chain();
        c.sync(new int[]{48 * 4, 0, 48 * 4, 0, 0});
        int co = Chain.company(INF, 0), team = Chain.team(INF, 0, 0);
        // The team's own PRESS gives way once the general orders HOLD at tick 5.
        assertTrue(c.order(team, LocalOrder.PRESS, 0, "leader").given());
        assertTrue(c.order(Chain.general(), LocalOrder.HOLD, 5, "general").given());
        assertEquals(LocalOrder.HOLD, c.resolve(team));
        // The captain's order at tick 10 is refused and names the general as the one blocking it;
        // at tick 15 it is given and replaces what the team resolves to.
        Chain.Answer refused = c.order(co, LocalOrder.ADVANCE, 10, "captain");
        assertFalse(refused.given());
        assertEquals("general", refused.by());
        assertTrue(c.order(co, LocalOrder.ADVANCE, 5 + 10, "captain").given());
        assertEquals(LocalOrder.ADVANCE, c.resolve(team));
        // a cavalry-only order reaching infantry resolves to follow
        c.order(Chain.general(), LocalOrder.CHARGE, 100, "general");
        assertEquals(LocalOrder.FOLLOW, c.resolve(team));
        assertEquals(LocalOrder.CHARGE, c.resolve(Chain.team(CAV, 0, 0)));
        // Cavalry company 0 packs CHARGE for all four of its teams.
        assertEquals(LocalOrder.bits(LocalOrder.CHARGE, LocalOrder.CHARGE, LocalOrder.CHARGE, LocalOrder.CHARGE), c.bits(CAV, 0));
    }

    @Test
    void fallenPostsCostMoraleOnceAndComeBackAfterReplaceTicksOrARally() {
        Chain c = new Chain();
        c.sync(new int[]{48 * 4, 0, 0, 0, 0});
        int co = Chain.company(INF, 0), team = Chain.team(INF, 1, 2);
        // An adapted order on a standing company reaches its team.
        c.adapt(co, LocalOrder.PRESS);
        assertTrue(c.mayAdapt(co));
        assertEquals(LocalOrder.PRESS, c.resolve(team));
        // The company's first fall costs 4 morale and a repeat costs none; the general's fall
        // gives 0 here.
        assertEquals(4, c.fall(co, 500));
        assertEquals(0, c.fall(co, 501));
        assertEquals(0, c.fall(Chain.general(), 500));
        // A fallen company cannot adapt, and its adapted order reads FOLLOW.
        assertFalse(c.mayAdapt(co));
        assertEquals(LocalOrder.FOLLOW, c.adapted(co));
        // The company comes back exactly at 500 plus REPLACE_TICKS, not a tick before.
        assertEquals(List.of(), c.replace(500 + Chain.REPLACE_TICKS - 1));
        assertEquals(List.of(co), c.replace(500 + Chain.REPLACE_TICKS));
        assertEquals(1, c.fall(team, 600));
        // A captain's rally at 1000 raises one post; a second rally 100 ticks later must wait out
        // the rest of RALLY_TICKS.
        Chain.Rally r = c.rally(co, 0, "captain", 1000);
        assertTrue(r.given());
        assertEquals(1, r.raised());
        Chain.Rally again = c.rally(co, 0, "captain", 1100);
        assertFalse(again.given());
        assertEquals(Chain.RALLY_TICKS - 100, again.waitTicks());
        // A team leader's rally is not given.
        assertFalse(c.rally(team, 0, "leader", 5000).given());
    }

    @Test
    void flankThreatsTurnTheNearestCompanyToTheirSide() {
        Map<Integer, double[]> centres = Map.of(7, new double[]{-10, 0}, 3, new double[]{10, 0});
        // Heading +z from the origin within 100: the threats at (-30, 0) and (-30, 5) lie on the
        // left and turn company 7, the nearer centre on that side; (0, 30) is in front and (500,
        // 0) is too far.
        Map<Integer, LocalOrder> out = Chain.flank(0, 0, 0, 1,
                List.of(new double[]{-30, 0}, new double[]{0, 30}, new double[]{-30, 5}, new double[]{500, 0}), centres, 100);
        assertEquals(Map.of(7, LocalOrder.FACE_LEFT), out);
        assertEquals(Map.of(3, LocalOrder.FACE_RIGHT), Chain.flank(0, 0, 0, 1, List.of(new double[]{30, 0}), centres, 100));
    }

    @Test
    void sharesWeighOrdersByMenAndDriveTheDamageFactors() {
        // Four groups of ten men each; shares are fractions of men, so one group of four facing
        // left gives 0.25 at facing 1 and leaves 0.75 at facing 0.
        Chain.Shares s = Chain.shares(List.of(LocalOrder.ADVANCE, LocalOrder.FACE_LEFT, LocalOrder.HOLD_FIRE, LocalOrder.FOLLOW),
                List.of(10, 10, 10, 10), List.of(INF, INF, UnitType.ARCHERS.ordinal(), UnitType.ARCHERS.ordinal()), 0);
        assertEquals(0.5, s.press(), 1e-9);
        assertEquals(0.25, s.facing(1), 1e-9);
        assertEquals(0.75, s.facing(0), 1e-9);
        assertEquals(0.5, s.held(), 1e-9);
        // shapes 1 and 2 take no team orders but still count the men
        assertEquals(0, Chain.shares(List.of(LocalOrder.PRESS), List.of(10), null, 1).press(), 1e-9);
        assertEquals(Chain.Shares.NONE, Chain.shares(List.of(), List.of()));
        Chain.Shares none = Chain.shares(List.of(LocalOrder.FOLLOW), List.of(10));
        // With every man following, taken is 1.5 for argument 1 and 1.0 for 0, and dealt is 0.5
        // for 2.
        assertEquals(1.5, Chain.taken(none, 1), 1e-9);
        assertEquals(1.0, Chain.taken(none, 0), 1e-9);
        assertEquals(0.5, Chain.dealt(none, 2), 1e-9);
        // a quarter face left, enough to cover it: only the press raises damage taken
        assertEquals(1.075, Chain.taken(s, 1), 1e-9);
        // STAND_BACK halves damage taken at argument 0.
        Chain.Shares back = Chain.shares(List.of(LocalOrder.STAND_BACK), List.of(10));
        assertEquals(0.5, Chain.taken(back, 0), 1e-9);
        // shock(2, 3, 0.5) gives 1.5 and 2.0, and a negative last argument leaves the first value
        // at 2.
        assertEquals(1.5, Chain.shock(2, 3, 0.5)[0], 1e-9);
        assertEquals(2.0, Chain.shock(2, 3, 0.5)[1], 1e-9);
        assertEquals(2.0, Chain.shock(2, 3, -1)[0], 1e-9);
    }
}
