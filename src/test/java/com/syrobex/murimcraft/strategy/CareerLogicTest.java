/*
 * Checks CareerLogic against the rules loaded as StrategyRules.SHIPPED. It covers which manuals
 * qualify for a faction, the rank gate on orders and the obey roll for hard orders, the obey
 * chance for hard orders, promotion and demotion by merit, when the NPC acts, and parsing and
 * formatting helpers. All expected numbers depend on that rules file, so editing it changes these
 * assertions.
 */
package com.syrobex.murimcraft.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.strategy.CareerLogic.Kind;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** Runs on the test fixture rules (src/test/resources/.../strategy_rules/default.json). */
class CareerLogicTest {
    private static final StrategyRules R = StrategyRules.SHIPPED;
    /**
     * Employers resolved once from the rules. An id missing from the rules would give null here.
     */
    private static final StrategyRules.Employer LOYAL = R.employer("murimcraft:shaolin");
    private static final StrategyRules.Employer WAYWARD = R.employer("murimcraft:wudang");
    private static final StrategyRules.Employer CULT = R.employer("murimcraft:heavenly_demon");

    @Test
    void aManualServesOnlyWhereAnAlignmentIsAcceptedAndNoneRejected() {
        // null means eligible. Orthodox with demonic yields "cannot serve", unorthodox alone
        // yields "does not allow", an empty set means no manual, and an unknown faction id has its
        // own message.
        assertNull(CareerLogic.eligibility(R, "murimcraft:shaolin", Set.of("orthodox")));
        assertTrue(CareerLogic.eligibility(R, "murimcraft:shaolin", Set.of("orthodox", "demonic")).contains("cannot serve"));
        assertTrue(CareerLogic.eligibility(R, "murimcraft:shaolin", Set.of("unorthodox")).contains("does not allow"));
        assertEquals("There is no manual to read.", CareerLogic.eligibility(R, "murimcraft:shaolin", Set.of()));
        assertEquals("No such faction.", CareerLogic.eligibility(R, "murimcraft:nobody", Set.of("orthodox")));
    }

    @Test
    void ordersNeedTheRankGateAndHardOrdersAreRolledAgainstAttitude() {
        // The rank gate blocks a disciple from issuing ASSAULT and a mortal from issuing SCOUT.
        // PATROL for an elder has chance 100, so roll 99 is obeyed.
        assertFalse(CareerLogic.judge(R, LOYAL, "disciple", Kind.ASSAULT, 0).mayIssue());
        assertFalse(CareerLogic.judge(R, LOYAL, "mortal", Kind.SCOUT, 0).mayIssue());
        CareerLogic.Verdict medium = CareerLogic.judge(R, WAYWARD, "elder", Kind.PATROL, 99);
        assertTrue(medium.obeyed());
        assertEquals(100, medium.chance());
        assertTrue(CareerLogic.judge(R, CULT, "master", Kind.SUICIDE_HOLD, 99).obeyed());
        // LOYAL's ASSAULT chance is 74, so a roll of 73 is obeyed and 74 is not. A roll of -1 is
        // also refused.
        assertTrue(CareerLogic.judge(R, LOYAL, "master", Kind.ASSAULT, 73).obeyed());
        assertFalse(CareerLogic.judge(R, LOYAL, "master", Kind.ASSAULT, 74).obeyed());
        assertFalse(CareerLogic.judge(R, LOYAL, "master", Kind.ASSAULT, -1).obeyed());
        // WAYWARD's ASSAULT chance is 24, so a roll of 50 fails, and the reason begins with its
        // autonomy of 70. A null employer cannot issue at all.
        CareerLogic.Verdict refused = CareerLogic.judge(R, WAYWARD, "master", Kind.ASSAULT, 50);
        assertFalse(refused.obeyed());
        assertTrue(refused.reason().startsWith("Autonomy 70"));
        assertFalse(CareerLogic.judge(R, null, "master", Kind.ASSAULT, 0).mayIssue());
    }

    @Test
    void hardChanceWeighsAttitudeAndPenalisesTheCruelestOrders() {
        // For both employers, SACRIFICE and ABANDON come out 15 below ASSAULT: 74→59 and 24→9.
        assertEquals(74, CareerLogic.hardChance(R, LOYAL, Kind.ASSAULT));
        assertEquals(59, CareerLogic.hardChance(R, LOYAL, Kind.SACRIFICE));
        assertEquals(24, CareerLogic.hardChance(R, WAYWARD, Kind.ASSAULT));
        assertEquals(9, CareerLogic.hardChance(R, WAYWARD, Kind.ABANDON));
    }

    @Test
    void meritPromotesDemotesAndDismisses() {
        // Negative merit returns "" (dismissal). From grand_strategist, 10 drops to office_helper
        // and 30 to strategist. A strategist drops to office_helper at 19.
        assertEquals("", CareerLogic.promote(R, "grand_strategist", -50));
        assertEquals("office_helper", CareerLogic.promote(R, "grand_strategist", 10));
        assertEquals("strategist", CareerLogic.promote(R, "grand_strategist", 30));
        assertEquals("office_helper", CareerLogic.promote(R, "strategist", 19));
        // An office_helper jumps straight to grand_strategist at 120, but needs 40 to become
        // strategist, and 39 keeps the post. A strategist at 100 stays.
        assertEquals("grand_strategist", CareerLogic.promote(R, "office_helper", 120));
        assertEquals("strategist", CareerLogic.promote(R, "office_helper", 40));
        assertEquals("strategist", CareerLogic.promote(R, "strategist", 100));
        assertEquals("office_helper", CareerLogic.promote(R, "office_helper", 39));
    }

    @Test
    void theNpcActsForAnEmptySeatAnAbsentLeaderOrAnIdleOne() {
        // When the first flag is false, the NPC acts. With the second flag false, the fifth
        // argument acts at 70 and not at 71. With the second flag true, the fourth argument acts
        // at 40 and not at 41.
        assertTrue(CareerLogic.npcActs(false, true, 0, 0, 0, 60, 30));
        assertTrue(CareerLogic.npcActs(true, false, 100, 90, 70, 60, 30));
        assertFalse(CareerLogic.npcActs(true, false, 100, 90, 71, 60, 30));
        assertFalse(CareerLogic.npcActs(true, true, 100, 41, 0, 60, 30));
        assertTrue(CareerLogic.npcActs(true, true, 100, 40, 0, 60, 30));
    }

    @Test
    void kindsTitlesAndRollsAreStable() {
        // Kind parsing ignores case but needs underscores, and blank input gives null. rankTitle
        // capitalises the underscore-separated words and skips empty ones. mix is repeatable and
        // stays non-negative even for Integer.MIN_VALUE. difficulty returns "" for an unknown
        // kind.
        assertEquals(Kind.SUICIDE_HOLD, CareerLogic.kind("Suicide_Hold"));
        assertNull(CareerLogic.kind("suicide hold"));
        assertNull(CareerLogic.kind(" "));
        assertEquals("Grand Strategist", CareerLogic.rankTitle("_grand__strategist"));
        assertEquals("", CareerLogic.rankTitle(null));
        assertEquals(CareerLogic.mix(3, 4), CareerLogic.mix(3, 4));
        assertTrue(CareerLogic.mix(-7, Integer.MIN_VALUE) >= 0);
        assertEquals("hard", StrategyRules.difficulty("abandon"));
        assertEquals("", StrategyRules.difficulty("nap"));
    }
}
