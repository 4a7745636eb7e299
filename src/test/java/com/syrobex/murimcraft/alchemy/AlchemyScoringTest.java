/*
 * Checks AlchemyScoring.evaluate against hand-worked purity, impurity, potency, score and grade
 * for one fixed recipe. The recipe has ginseng as main, two grass as auxiliary and one wood
 * element line. in() builds each insert, and brew() supplies a FurnaceBrew whose gathered purity
 * is set directly, so the fold starts from a known value. The later tests add the Bonus and Extras
 * arguments to show how a fire element, forgiven lines and adjuncts change the result.
 */
package com.syrobex.murimcraft.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrobex.murimcraft.alchemy.AlchemyScoring.Extras;
import com.syrobex.murimcraft.alchemy.AlchemyScoring.Result;
import com.syrobex.murimcraft.data.ElementTable.Element;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class AlchemyScoringTest {
    private static final Identifier GINSENG = Identifier.fromNamespaceAndPath("murimcraft", "ginseng");
    private static final Identifier GRASS = Identifier.fromNamespaceAndPath("murimcraft", "grass");
    private static final AlchemyRecipe RECIPE = new AlchemyRecipe(GINSENG, new AlchemyRecipe.Main(GINSENG, 0),
            List.of(new AlchemyRecipe.Aux(GRASS, 2, Optional.empty(), 0f, 0f, 0)),
            List.of(new AlchemyRecipe.ElementLine(Element.WOOD, 2, 16)),
            List.of(), 1, 20f, Optional.empty(), false);

    /** A brew whose best purity is 10 and that has gathered {@code purity} so far. */
    private static FurnaceBrew brew(float purity) {
        // A single phase with a 10f best purity; seed 1 keeps it repeatable.
        FurnaceBrew b = new FurnaceBrew(List.of(new FurnaceBrew.Phase(50, 60, 10f)), 1f, 0f, 1L);
        b.purity = purity;
        return b;
    }

    private static Inserted in(Identifier item, float heat, float potency, Element e, int timed, int prep) {
        // A null element becomes an empty Optional, so callers can mark inserts with no element.
        return new Inserted(item, 0, heat, potency, Optional.ofNullable(e), timed, prep);
    }

    /**
     * Purity, impurity, potency and score are floats, so they are compared within 1e-5; grade must
     * match exactly.
     */
    private static void assertResult(Result want, Result got) {
        assertEquals(want.purity(), got.purity(), 1e-5);
        assertEquals(want.impurity(), got.impurity(), 1e-5);
        assertEquals(want.potency(), got.potency(), 1e-5);
        assertEquals(want.score(), got.score(), 1e-5);
        assertEquals(want.grade(), got.grade());
    }

    @Test
    void foldAddsTimingPrepAndHeatAndPenalisesMissingAuxAndElementLines() {
        List<Inserted> good = List.of(in(GINSENG, 50, 10, Element.WOOD, 1, 0),
                in(GRASS, 80, 5, Element.WOOD, 0, 1), in(GRASS, 80, 5, null, 0, 0));
        // purity 8 + 5 timed + 1 prep; impurity 1 + 1 from heat; potency 20/20
        assertResult(new Result(14, 2, 1, 1.2f, 2), AlchemyScoring.evaluate(RECIPE, good, brew(8), 2));
        // A single late, overheated ginseng with no grass at all.
        List<Inserted> poor = List.of(in(GINSENG, 90, 10, Element.WOOD, -1, 0));
        // impurity 5 late + 3 heat + 10 element line + 2 × 10 missing grass
        assertResult(new Result(8, 38, 0.5f, 0f, -1), AlchemyScoring.evaluate(RECIPE, poor, brew(8), 3));
    }

    @Test
    void mainCountsOnceWithItsPotencyAndFireElementAndForgivenLines() {
        // Extras with wood as the fire element.
        Extras fire = new Extras(2f, 2f, Optional.of(Element.WOOD));
        List<Inserted> twoMains = List.of(in(GINSENG, 50, 10, Element.WOOD, 0, 0), in(GINSENG, 50, 10, null, 0, 0),
                in(GRASS, 50, 0, null, 0, 0), in(GRASS, 50, 0, null, 0, 0));
        // The second ginseng does not count as a second main. With the wood fire the result is
        // purity 10, impurity 0, potency and score 1.5, grade 3.
        Result r = AlchemyScoring.evaluate(RECIPE, twoMains, brew(8), 3, AlchemyScoring.Bonus.NONE, fire);
        assertResult(new Result(10, 0, 1.5f, 1.5f, 3), r);
        Result noFire = AlchemyScoring.evaluate(RECIPE, twoMains, brew(8), 3, AlchemyScoring.Bonus.NONE, Extras.NONE);
        // Without the fire extras, the same inserts carry impurity 10.
        assertEquals(10f, noFire.impurity(), 1e-5);
        // withAdjuncts(0f, 1, 0f) forgives a line and brings impurity back to 0.
        Result forgiven = AlchemyScoring.evaluate(RECIPE, twoMains, brew(8), 3, AlchemyScoring.Bonus.NONE,
                Extras.NONE.withAdjuncts(0f, 1, 0f));
        assertEquals(0f, forgiven.impurity(), 1e-5);
    }

    @Test
    void adjunctsCountElementOnlyMissedOnesAddImpurityAndBonusScalesScore() {
        // The adjunct grass has high heat, high potency and timing and prep marks. Purity still
        // stays at 8, because adjuncts count only for their element.
        List<Inserted> withAdjunct = List.of(in(GINSENG, 50, 20, Element.WOOD, 0, 0),
                in(GRASS, 50, 0, null, 0, 0), in(GRASS, 50, 0, null, 0, 0),
                in(GRASS, 99, 50, Element.WOOD, 1, 1).asAdjunct(false));
        // Impurity equals the 4f given to withAdjuncts, giving score 0.4 and grade 0.
        Result r = AlchemyScoring.evaluate(RECIPE, withAdjunct, brew(8), 3, AlchemyScoring.Bonus.NONE,
                Extras.NONE.withAdjuncts(0f, 0, 4f));
        assertResult(new Result(8, 4, 1, 0.4f, 0), r);
        // Bonus(1.5f, 2f) changes only the score, from 0.4 to 1.6, and the grade, from 0 to 3.
        Result scaled = AlchemyScoring.evaluate(RECIPE, withAdjunct, brew(8), 3, new AlchemyScoring.Bonus(1.5f, 2f),
                Extras.NONE.withAdjuncts(0f, 0, 4f));
        assertResult(new Result(8, 4, 1, 1.6f, 3), scaled);
    }
}
