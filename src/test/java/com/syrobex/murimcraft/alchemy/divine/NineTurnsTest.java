/*
 * Checks the nine-turns divine brewing rules, with every call sharing the rule set T. It covers
 * the order in which canLoad reports a refusal, how outcome turns sets and a quality score into a
 * result, and how quality mixes brew purity with an event bonus. It also covers how recipe phases
 * are chosen for one turn or repeated into nine.
 */
package com.syrobex.murimcraft.alchemy.divine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.syrobex.murimcraft.alchemy.AlchemyRules;
import com.syrobex.murimcraft.alchemy.FurnaceBrew;
import com.syrobex.murimcraft.alchemy.FurnaceBrew.Phase;
import com.syrobex.murimcraft.alchemy.divine.NineTurns.Outcome;
import com.syrobex.murimcraft.alchemy.divine.NineTurns.Refusal;
import java.util.List;
import org.junit.jupiter.api.Test;

class NineTurnsTest {
    /**
     * The fourth value, 12, reappears as the strength of each phase that phases() returns. At 0.6
     * a quality passes in outcome, while 0.59 fails.
     */
    private static final AlchemyRules.Turns T = new AlchemyRules.Turns(3, 2, 2, 12f, 0.6f);

    @Test
    void loadGateReportsInFixedOrder() {
        // Refusals are expected in the order DIVINE, TURNED_OUT, CAPPED, MIXED, then OK, so
        // reordering the checks changes which reason a load gets.
        assertEquals(Refusal.DIVINE, NineTurns.canLoad(5, 9, 9, false, T));
        assertEquals(Refusal.TURNED_OUT, NineTurns.canLoad(1, 2, 9, false, T));
        assertEquals(Refusal.CAPPED, NineTurns.canLoad(3, 0, 3, false, T));
        assertEquals(Refusal.CAPPED, NineTurns.canLoad(4, 0, 9, true, T));
        assertEquals(Refusal.MIXED, NineTurns.canLoad(1, 0, 9, false, T));
        assertEquals(Refusal.OK, NineTurns.canLoad(1, 1, 9, true, T));
    }

    @Test
    void outcomeYieldsWholeSetsGradeCappedAndFailureKeepsState() {
        // Seven make two whole sets under T.
        assertEquals(2, NineTurns.sets(7, T));
        assertEquals(new Outcome(4, 3, 1), NineTurns.outcome(2, 2, 0, 5, 0.6f, T));
        assertEquals(new Outcome(2, 4, 2), NineTurns.outcome(1, 4, 1, 9, 1f, T));
        assertEquals(new Outcome(2, 2, 1), NineTurns.outcome(1, 2, 0, 2, 1f, T));
        // Quality 0.59 is just under the bar, so nothing is produced and the second and third
        // inputs come back unchanged. Exactly 0.6 passes above.
        Outcome failed = NineTurns.outcome(2, 2, 1, 5, 0.59f, T);
        assertEquals(new Outcome(0, 2, 1), failed);
        assertFalse(failed.ok());
        // Zero sets also produce nothing, even at full quality.
        assertEquals(new Outcome(0, 2, 1), NineTurns.outcome(0, 2, 1, 5, 1f, T));
    }

    @Test
    void qualityWeighsEventPurityIntoScoreAndOnlyPositiveIntoMaximum() {
        FurnaceBrew b = new FurnaceBrew(List.of(new Phase(50, 60, 10f)), 1f, 0f, 1L);
        b.purity = 6f;
        b.impurity = 1f;
        // Purity 6 against impurity 1 with no event scores 0.5. A bonus of 5 raises both the score
        // and the maximum to give 10/15, while −2 lowers only the score, to 0.3.
        assertEquals(0.5f, NineTurns.quality(b, 0f), 1e-6);
        assertEquals(10f / 15f, NineTurns.quality(b, 5f), 1e-6);
        assertEquals(0.3f, NineTurns.quality(b, -2f), 1e-6);
        // A brew with no phases scores 0.
        assertEquals(0f, NineTurns.quality(new FurnaceBrew(List.of(), 1f, 0f, 1L), 0f));
    }

    @Test
    void turnPhasesTakeMiddleAndLastAndDivineCyclesToNine() {
        List<Phase> recipe = List.of(new Phase(1, 2, 5), new Phase(3, 4, 5), new Phase(5, 6, 5), new Phase(7, 8, 5));
        // From four phases a turn takes the third and fourth, each given T's strength of 12.
        assertEquals(List.of(new Phase(5, 6, 12f), new Phase(7, 8, 12f)), NineTurns.phases(recipe, T));
        List<Phase> nine = NineTurns.divine(recipe, 3f);
        assertEquals(9, nine.size());
        // divine fills nine slots by cycling through the recipe. Slot 8 wraps to 8 mod 4 = 0, the
        // first phase, and slot 3 is the fourth phase, each at the given strength of 3.
        assertEquals(new Phase(1, 2, 3f), nine.get(8));
        assertEquals(new Phase(7, 8, 3f), nine.get(3));
    }
}
