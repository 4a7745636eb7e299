/*
 * Tests the war rules engine. Most WarMath calls take a WarState and return an Outcome carrying
 * ok, a message and the next state, while tickMinutes and catchUp return the next state directly.
 * Declaring, scoring, peace, destruction, fronts, enlistment and truce decay are checked against
 * the rules in R, with scores held in thousandths of a point.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** Runs on the test fixture rules (src/test/resources/.../war_rules/default.json). */
class WarMathTest {
    /**
     * Every call uses these rules, and scores are read in thousandths, so 10 points is 10_000.
     */
    private static final WarRules R = WarRules.SHIPPED;
    private static final Identifier A = Identifier.fromNamespaceAndPath("murimcraft", "a");
    private static final Identifier B = Identifier.fromNamespaceAndPath("murimcraft", "b");
    private static final Identifier C = Identifier.fromNamespaceAndPath("murimcraft", "c");
    /**
     * With ONLINE the destruction term needs no power check, as the destruction test shows.
     */
    private static final DestructionView ON = DestructionView.ONLINE;

    /**
     * Declares A against B with a sect-master rank and no override, and fails the test with the
     * outcome's message if refused; the first war gets the id war-1.
     */
    private static WarState declared(WarSize size, CasusBelli casus) {
        WarMath.Outcome o = WarMath.declare(WarState.EMPTY, A, B, size, casus, Optional.of("sect_master"), false, R);
        assertTrue(o.ok(), o.message());
        return o.state();
    }

    /**
     * Applies the same score event times times, with B as the target when A acts and A otherwise,
     * threading each outcome's state into the next.
     */
    private static WarState score(WarState s, Identifier actor, ScoreKind kind, double amount, int times) {
        for (int i = 0; i < times; i++) {
            WarMath.Outcome o = WarMath.apply(s, kind, actor, actor.equals(A) ? B : A, amount, R, ON);
            assertTrue(o.ok(), o.message());
            s = o.state();
        }
        return s;
    }

    private static WarState.War war(WarState s) {
        return s.war("war-1").orElseThrow();
    }

    @Test
    void declareChecksSelfDestructionCasusOpenWarTruceAndRank() {
        Optional<String> elder = Optional.of("elder");
        // A sect cannot declare on itself, nor on a destroyed sect.
        assertFalse(WarMath.declare(WarState.EMPTY, A, A, WarSize.SMALL, CasusBelli.MISSION, elder, false, R).ok());
        WarState gone = new WarState(0, 0, 1, Map.of(), Map.of(B, true), List.of(), Map.of(), List.of(), Map.of());
        assertFalse(WarMath.declare(gone, A, B, WarSize.SMALL, CasusBelli.MISSION, elder, false, R).ok());
        // Extermination is not an allowed cause for a small war, and a truce stored under (B, A)
        // still blocks A from declaring on B.
        assertFalse(WarMath.declare(WarState.EMPTY, A, B, WarSize.SMALL, CasusBelli.EXTERMINATION, elder, false, R).ok());
        WarState truced = new WarState(0, 0, 1, Map.of(), Map.of(), List.of(), Map.of(WarState.pair(B, A), 30),
                List.of(), Map.of());
        assertFalse(WarMath.declare(truced, A, B, WarSize.SMALL, CasusBelli.MISSION, elder, false, R).ok());
        // An elder may not open a medium supremacy war and an empty rank may not declare at all,
        // but the override flag passes without any rank.
        assertFalse(WarMath.declare(WarState.EMPTY, A, B, WarSize.MEDIUM, CasusBelli.SUPREMACY, elder, false, R).ok());
        assertFalse(WarMath.declare(WarState.EMPTY, A, B, WarSize.SMALL, CasusBelli.MISSION, Optional.empty(), false, R).ok());
        assertTrue(WarMath.declare(WarState.EMPTY, A, B, WarSize.MEDIUM, CasusBelli.SUPREMACY, Optional.empty(), true, R).ok());
        WarMath.Outcome ok = WarMath.declare(WarState.EMPTY, A, B, WarSize.SMALL, CasusBelli.MISSION, elder, false, R);
        assertTrue(ok.ok());
        // The first accepted war moves nextId to 2.
        assertEquals(2, ok.state().nextId());
        assertEquals(WarEnd.ACTIVE, war(ok.state()).end());
        // While A and B are at war neither may open another against the other, yet A may still
        // declare on C.
        assertFalse(WarMath.declare(ok.state(), B, A, WarSize.SMALL, CasusBelli.MISSION, elder, false, R).ok());
        assertTrue(WarMath.declare(ok.state(), A, C, WarSize.SMALL, CasusBelli.MISSION, elder, false, R).ok());
    }

    @Test
    void scoreEventsAreClampedSignedByActorAndCappedPerPart() {
        WarState s = declared(WarSize.SMALL, CasusBelli.CLAIM_SITE);
        // A 12-point kill is clamped to the 10-point battle maximum, and a 0.1 defender kill is
        // raised to the 0.5 minimum and counts against the attacker: 10_000 − 500 = 9_500.
        s = score(s, A, ScoreKind.KILL, 12, 1);
        assertEquals(10_000, war(s).score(R));
        s = score(s, B, ScoreKind.KILL, 0.1, 1);
        assertEquals(9_500, war(s).score(R));
        // Twenty caravan robberies stop at the 15-point caravan cap.
        s = score(s, A, ScoreKind.CARAVAN_ROB, 0, 20);
        assertEquals(15_000, war(s).parts().caravans());
        // A soldier death is accepted yet returns the very same state, so it scores nothing.
        WarMath.Outcome soldier = WarMath.apply(s, ScoreKind.SOLDIER_DEATH, A, B, 1, R, ON);
        assertTrue(soldier.ok());
        assertSame(s, soldier.state());
        // A zero kill and a kill between sects with no war are refused.
        assertFalse(WarMath.apply(s, ScoreKind.KILL, A, B, 0, R, ON).ok());
        assertFalse(WarMath.apply(s, ScoreKind.KILL, A, C, 3, R, ON).ok());
        // A commander-death event acted by B moves the captains part to −6_000.
        s = score(s, B, ScoreKind.COMMANDER_DEATH, 0, 1);
        assertEquals(-6_000, war(s).parts().captains());
    }

    @Test
    void reachingTheRailForcesSurrenderAtTheDearestAffordableTerm() {
        WarState s = declared(WarSize.LARGE, CasusBelli.SUPREMACY);
        // Three sites of 25 bring the score to 75 and the war stays open, and the fourth reaches
        // 100 and forces surrender.
        s = score(s, A, ScoreKind.SITE, 25, 3);
        assertEquals(WarEnd.ACTIVE, war(s).end());
        s = score(s, A, ScoreKind.SITE, 25, 1);
        assertEquals(WarEnd.FORCED_SURRENDER, war(s).end());
        // The forced peace is noted as reparations and sets a truce of 1440 minutes.
        assertEquals("reparations", war(s).peaceNote());
        assertEquals(24 * 60, s.truce(A, B));
        // A war that has ended accepts no further peace.
        assertFalse(WarMath.peace(s, "war-1", WarState.Term.WHITE, true, R, ON).ok());
    }

    @Test
    void peaceTermsMustBeAffordableAndAcceptedAndTiesOnlyMakeWhitePeace() {
        WarState tied = declared(WarSize.SMALL, CasusBelli.CLAIM_SITE);
        // At a tied score only white peace is possible, and only when accepted.
        assertFalse(WarMath.peace(tied, "war-1", WarState.Term.HUMILIATION, false, R, ON).ok());
        assertFalse(WarMath.peace(tied, "war-1", WarState.Term.WHITE, false, R, ON).ok());
        assertEquals(WarEnd.WHITE_PEACE, war(WarMath.peace(tied, "war-1", WarState.Term.WHITE, true, R, ON).state()).end());
        // An unknown war id is refused.
        assertFalse(WarMath.peace(tied, "war-9", WarState.Term.WHITE, true, R, ON).ok());

        WarState s = score(tied, A, ScoreKind.KILL, 5, 5); // score 25
        // With the attacker 25 points ahead, white peace needs no acceptance.
        assertTrue(WarMath.peace(s, "war-1", WarState.Term.WHITE, false, R, ON).ok());
        // 25 - 25 = 0 falls short of the 5-point margin
        assertFalse(WarMath.peace(s, "war-1", WarState.Term.HUMILIATION, false, R, ON).ok());
        // A site term of 30 is refused, and reparations are out of reach at score 10 but granted
        // at 25. Granted reparations end the war as ENFORCED, with a truce that reads the same in
        // either sect order.
        assertFalse(WarMath.peace(s, "war-1", WarState.Term.site(30), false, R, ON).ok());
        assertFalse(WarMath.peace(score(tied, A, ScoreKind.KILL, 5, 2), "war-1", WarState.Term.REPARATIONS, false, R, ON).ok());
        WarMath.Outcome paid = WarMath.peace(s, "war-1", WarState.Term.REPARATIONS, false, R, ON);
        assertTrue(paid.ok());
        assertEquals(WarEnd.ENFORCED, war(paid.state()).end());
        assertEquals(24 * 60, paid.state().truce(B, A));
    }

    @Test
    void termCostsAndAcceptanceFollowTheRules() {
        WarState.War w = war(declared(WarSize.MEDIUM, CasusBelli.SUPREMACY));
        // In a medium supremacy war white peace is free, reparations, humiliation and destruction
        // cost 30, 25 and 80 points, and a site term of 10 costs 15. Sites of 4 and 26 lie outside
        // the allowed range and report −1.
        assertEquals(0, WarMath.cost(WarState.Term.WHITE, w, R));
        assertEquals(30_000, WarMath.cost(WarState.Term.REPARATIONS, w, R));
        assertEquals(25_000, WarMath.cost(WarState.Term.HUMILIATION, w, R));
        assertEquals(80_000, WarMath.cost(WarState.Term.DESTROY, w, R));
        assertEquals(15_000, WarMath.cost(WarState.Term.site(10), w, R));
        assertEquals(-1, WarMath.cost(WarState.Term.site(4), w, R));
        assertEquals(-1, WarMath.cost(WarState.Term.site(26), w, R));
        // The score must reach the cost plus the 5-point margin, so 30_000 against 25_000 passes
        // and 29_999 fails; a third argument of 10_000 lets a score equal to the cost pass.
        assertTrue(WarMath.accepts(30_000, 25_000, 0, R));
        assertFalse(WarMath.accepts(29_999, 25_000, 0, R));
        assertTrue(WarMath.accepts(25_000, 25_000, 10_000, R));
    }

    @Test
    void destructionNeedsAnExterminationWarAndEnoughPowerAgainstOfflineDefenders() {
        // Three sites and three kills give a score of 90 in a large extermination war, enough for
        // destruction.
        WarState ext = score(score(declared(WarSize.LARGE, CasusBelli.EXTERMINATION), A, ScoreKind.SITE, 25, 3),
                A, ScoreKind.KILL, 5, 3); // score 90
        WarMath.Outcome done = WarMath.peace(ext, "war-1", WarState.Term.DESTROY, false, R, ON);
        assertTrue(done.ok(), done.message());
        assertTrue(done.state().isDestroyed(B));
        // When offline defenders are allowed, destruction is refused until A's power is set to
        // 250.
        assertFalse(WarMath.peace(ext, "war-1", WarState.Term.DESTROY, false, R, DestructionView.OFFLINE_ALLOWED).ok());
        WarState strong = WarMath.setPower(ext, A, 250).state();
        assertTrue(WarMath.peace(strong, "war-1", WarState.Term.DESTROY, false, R, DestructionView.OFFLINE_ALLOWED).ok());
        WarState sup = score(score(declared(WarSize.LARGE, CasusBelli.SUPREMACY), A, ScoreKind.SITE, 25, 3),
                A, ScoreKind.KILL, 5, 3);
        // The same score in a supremacy war cannot destroy, and negative power is refused.
        assertFalse(WarMath.peace(sup, "war-1", WarState.Term.DESTROY, false, R, ON).ok());
        assertFalse(WarMath.setPower(sup, A, -1).ok());
    }

    @Test
    void minutesFillTheHeldGoalTireTheLoserAndEndAnExhaustedWar() {
        WarState s = WarMath.setGoalHeld(declared(WarSize.SMALL, CasusBelli.CLAIM_SITE), A, B, true).state();
        // With the goal held, an hour fills the goal part by one point and tires only the
        // defender.
        WarState hour = WarMath.tickMinutes(s, 60, R, ON);
        assertEquals(1_000, war(hour).parts().goal());
        assertEquals(60, war(hour).elapsedMinutes());
        assertTrue(war(hour).defenderExhaustionMilli() > 0);
        assertEquals(0, war(hour).attackerExhaustionMilli());
        // By 400 minutes exhaustion has ended the war in white peace, and the truce left is
        // positive and at most a day.
        WarState late = WarMath.tickMinutes(s, 400, R, ON);
        assertEquals(WarEnd.EXHAUSTED, war(late).end());
        assertEquals("white", war(late).peaceNote());
        assertTrue(late.truce(A, B) > 0 && late.truce(A, B) <= 24 * 60);
        // a released goal stops filling
        WarState lost = WarMath.setGoalHeld(hour, A, B, false).state();
        assertEquals(1_000, war(WarMath.tickMinutes(lost, 30, R, ON)).parts().goal());
    }

    @Test
    void trucesDecayEachMinuteAndCatchUpStampsTheTick() {
        // A two-minute truce between A and B.
        WarState s = new WarState(0, 0, 1, Map.of(), Map.of(), List.of(), Map.of(WarState.pair(A, B), 2),
                List.of(), Map.of());
        // Each minute takes one off and the entry is removed at zero, while zero minutes return
        // the same state.
        assertEquals(1, WarMath.tickMinutes(s, 1, R, ON).truce(A, B));
        assertEquals(0, WarMath.tickMinutes(s, 2, R, ON).truceMinutes().size());
        assertSame(s, WarMath.tickMinutes(s, 0, R, ON));
        // Catch-up stamps the new time 61_000, yet one minute of wall time leaves the truce at 2,
        // while thirty minutes clear it.
        WarState caught = WarMath.catchUp(s.withLastTick(1_000L), WarClock.Mode.CATCH_UP, 1_000L + 60_000L, R, ON);
        assertEquals(61_000L, caught.lastTickMs());
        assertEquals(2, caught.truce(A, B));
        assertEquals(0, WarMath.catchUp(s.withLastTick(1_000L), WarClock.Mode.CATCH_UP, 1_000L + 30 * 60_000L, R, ON)
                .truceMinutes().size());
    }

    @Test
    void theGoalIsHeldWhileTheAttackerOwnsAFront() {
        WarState s = declared(WarSize.SMALL, CasusBelli.CLAIM_SITE);
        // A cell beyond WORLD_CELLS and a front between sects not at war are refused.
        assertFalse(WarMath.setFront(s, A, B, WarSurface.WORLD_CELLS + 1, 0).ok());
        assertFalse(WarMath.setFront(s, A, C, 0, 0).ok());
        // A cell the defender owns does not hold the goal, and once the attacker owns a cell it
        // does.
        WarState defended = WarMath.setFront(s, B, A, 1, 1).state();
        assertFalse(war(defended).goalHeld());
        WarState attacked = WarMath.setFront(defended, A, B, 2, 2).state();
        assertTrue(war(attacked).goalHeld());
        // the defender retakes the attacker's only cell
        assertFalse(war(WarMath.setFront(attacked, B, A, 2, 2).state()).goalHeld());
    }

    @Test
    void enlistingTakesEachPlayerOnceAndNoDestroyedSect() {
        // Enlisting records the player's sect; a second enlistment, a blank name, a null sect and
        // a destroyed sect are each refused.
        WarMath.Outcome first = WarMath.enlist(WarState.EMPTY, "steve", A);
        assertTrue(first.ok());
        assertEquals(Optional.of(A), first.state().enlistment("steve"));
        assertFalse(WarMath.enlist(first.state(), "steve", B).ok());
        assertFalse(WarMath.enlist(WarState.EMPTY, " ", A).ok());
        assertFalse(WarMath.enlist(WarState.EMPTY, "alex", null).ok());
        WarState gone = new WarState(0, 0, 1, Map.of(), Map.of(B, true), List.of(), Map.of(), List.of(), Map.of());
        assertFalse(WarMath.enlist(gone, "alex", B).ok());
    }
}
