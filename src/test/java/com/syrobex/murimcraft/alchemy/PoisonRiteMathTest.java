/*
 * Checks PoisonRiteMath, the pure rules behind poison rites. It decides which rite a first dose
 * begins, whether each later dose is in order and on time, how a turn goes while dosing and
 * sitting, and how earned rungs cap training. State moves through begin, dosed, seated, won and
 * cleared. Each test feeds these states and explicit times to the static functions.
 */
package com.syrobex.murimcraft.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.syrobex.murimcraft.alchemy.PoisonRiteMath.Dose;
import com.syrobex.murimcraft.alchemy.PoisonRiteMath.State;
import com.syrobex.murimcraft.alchemy.PoisonRiteMath.Turn;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class PoisonRiteMathTest {
    private static final Identifier A = Identifier.fromNamespaceAndPath("murimcraft", "a");
    private static final Identifier B = Identifier.fromNamespaceAndPath("murimcraft", "b");
    /**
     * HUNDRED opens at 0 and needs A then B. THOUSAND opens at 40 and needs only A. The 100 and 50
     * reappear below as the time limits tested in dose and turn.
     */
    private static final PoisonRite HUNDRED = new PoisonRite("hundred", 0, List.of(A, B), 100, 50, 8f);
    private static final PoisonRite THOUSAND = new PoisonRite("thousand", 40, List.of(A), 100, 50, 8f);

    @Test
    void doseMustComeInOrderInTimeAndNotPastTheLast() {
        State s = State.NONE.begin("r", 0);
        // With no rite begun, any dose is NONE.
        assertEquals(Dose.NONE, PoisonRiteMath.dose(State.NONE, HUNDRED, B, 0));
        // After begin, B is the last dose and is ENDURE at time 100 but WRONG at 101. A, out of
        // order, is WRONG.
        assertEquals(Dose.ENDURE, PoisonRiteMath.dose(s, HUNDRED, B, 100));
        assertEquals(Dose.WRONG, PoisonRiteMath.dose(s, HUNDRED, B, 101));
        assertEquals(Dose.WRONG, PoisonRiteMath.dose(s, HUNDRED, A, 10));
        // Once the last dose is taken, a further B is WRONG.
        assertEquals(Dose.WRONG, PoisonRiteMath.dose(s.dosed(10), HUNDRED, B, 20));
        // In an A, B, A rite, B at 5 is NEXT because a dose remains.
        assertEquals(Dose.NEXT, PoisonRiteMath.dose(State.NONE.begin("r", 0), new PoisonRite("hundred", 0, List.of(A, B, A), 100, 50, 8f), B, 5));
    }

    @Test
    void beginPicksHighestWallWhoseHalfOpenRangeHoldsThePoints() {
        Iterable<Map.Entry<Identifier, PoisonRite>> rites = List.of(Map.entry(A, HUNDRED), Map.entry(B, THOUSAND));
        // At 45 and at 50 the higher wall, THOUSAND at 40, wins; at 39 only HUNDRED holds. At 100
        // neither does, and no rite begins with B.
        assertEquals(B, PoisonRiteMath.begins(rites, A, 45).orElseThrow().getKey());
        assertEquals(A, PoisonRiteMath.begins(rites, A, 39).orElseThrow().getKey());
        assertEquals(B, PoisonRiteMath.begins(rites, A, 50).orElseThrow().getKey());
        assertFalse(PoisonRiteMath.begins(rites, A, 100).isPresent());
        assertFalse(PoisonRiteMath.begins(rites, B, 10).isPresent());
    }

    @Test
    void turnRunsGapWindowThenJudgesTheSit() {
        State dosing = State.NONE.begin("r", 0);
        // While dosing, WAIT lasts through 100 and LAPSED follows at 101.
        assertEquals(Turn.WAIT, PoisonRiteMath.turn(dosing, HUNDRED, 100, true, false));
        assertEquals(Turn.LAPSED, PoisonRiteMath.turn(dosing, HUNDRED, 101, true, false));
        // After the last dose, the flags (true, false) give WON at 500. (false, true) waits
        // through 50 and lapses at 51.
        State done = dosing.dosed(0);
        assertEquals(Turn.WON, PoisonRiteMath.turn(done, HUNDRED, 500, true, false));
        assertEquals(Turn.WAIT, PoisonRiteMath.turn(done, HUNDRED, 50, false, true));
        assertEquals(Turn.LAPSED, PoisonRiteMath.turn(done, HUNDRED, 51, false, true));
        // Once seated, (true, true) waits even at 999. (false, true) is BROKEN and (false, false)
        // is LAPSED.
        State sat = done.seated();
        assertEquals(Turn.WAIT, PoisonRiteMath.turn(sat, HUNDRED, 999, true, true));
        assertEquals(Turn.BROKEN, PoisonRiteMath.turn(sat, HUNDRED, 999, false, true));
        assertEquals(Turn.LAPSED, PoisonRiteMath.turn(sat, HUNDRED, 999, false, false));
    }

    @Test
    void stateKeepsEarnedRungsOnceAndTrainCapSitsBelowLowestUnearnedWall() {
        // Winning "hundred" twice stores it once and ends the rite. Beginning another and clearing
        // it keeps the earned list.
        State won = State.NONE.begin("r", 0).won("hundred").won("hundred");
        assertEquals(List.of("hundred"), won.earned());
        assertFalse(won.active());
        assertEquals(List.of("hundred"), won.begin("s", 5).cleared().earned());
        // A negative step reads back as 0.
        assertEquals(0, new State("r", -3, 0, false, List.of()).step());
        List<PoisonRite> rites = List.of(HUNDRED, THOUSAND);
        // trainCap gives 49 with nothing earned, and 99 once "hundred" is earned or at 60 points.
        // With both earned it gives 300.
        assertEquals(49, PoisonRiteMath.trainCap(rites, List.of(), 10));
        assertEquals(99, PoisonRiteMath.trainCap(rites, List.of("hundred"), 10));
        assertEquals(99, PoisonRiteMath.trainCap(rites, List.of(), 60));
        assertEquals(300, PoisonRiteMath.trainCap(rites, List.of("hundred", "thousand"), 10));
    }
}
