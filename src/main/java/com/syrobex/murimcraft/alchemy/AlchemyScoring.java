package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.data.ElementTable;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * The scoring core of an alchemy cast. Folds the insertions over the brew's purity and impurity,
 * applies the bonus, then runs {@link FurnaceBrew#score} and {@link FurnaceBrew#grade}.
 */
public final class AlchemyScoring {

    private AlchemyScoring() {}

    /** A scored cast: the folded composition and quality. */
    public record Result(float purity, float impurity, float potency, float score, int grade) {}

    /** Purity scale and score multiplier applied on top of the fold. */
    public record Bonus(float purityScale, float multiplier) {
        public static final Bonus NONE = new Bonus(1f, 1f);
    }

    /** {@link #evaluate(AlchemyRecipe, List, FurnaceBrew, int, Bonus)} with {@link Bonus#NONE}. */
    public static Result evaluate(AlchemyRecipe recipe, List<Inserted> in, FurnaceBrew brew, int gradeCap) {
        return evaluate(recipe, in, brew, gradeCap, Bonus.NONE);
    }

    /** Extra inputs to the fold: purity lift, main-ingredient potency multiplier, the fire element,
     *  the impurity per missed adjunct and the number of element lines forgiven. */
    public record Extras(float purity, float mainPotency, java.util.Optional<ElementTable.Element> fireElement,
                         float missedAdjunct, int forgiveLines) {
        public static final Extras NONE = new Extras(0f, 1f, java.util.Optional.empty(), 0f, 0);
        /** Without adjunct fields. */
        public Extras(float purity, float mainPotency, java.util.Optional<ElementTable.Element> fireElement) {
            this(purity, mainPotency, fireElement, 0f, 0);
        }
        public static Extras of(BrewEvents events, java.util.Optional<ElementTable.Element> fireElement) {
            return new Extras(events.purityBonus(), events.mainPotency(), fireElement);
        }
        /** Adds adjunct purity and forgiven lines, and sets the missed-adjunct impurity. */
        public Extras withAdjuncts(float purity, int lines, float missed) {
            return new Extras(this.purity + purity, mainPotency, fireElement, missed, forgiveLines + lines);
        }
    }

    /**
     * Score a cast. Each ingredient adds potency toward {@code requiredPotency} (capped at 2) and
     * counts its element; unmet element lines and missing auxiliary items add impurity. The bonus
     * scales purity and multiplies the score.
     */
    public static Result evaluate(AlchemyRecipe recipe, List<Inserted> in, FurnaceBrew brew, int gradeCap,
                                  Bonus bonus) {
        return evaluate(recipe, in, brew, gradeCap, bonus, Extras.NONE);
    }

    public static Result evaluate(AlchemyRecipe recipe, List<Inserted> in, FurnaceBrew brew, int gradeCap,
                                  Bonus bonus, Extras extras) {
        float purity = brew.purity + extras.purity();
        float impurity = brew.impurity;
        float potencySum = 0f;
        Map<ElementTable.Element, Integer> elements = new EnumMap<>(ElementTable.Element.class);
        boolean mainSeen = false;
        Map<Identifier, Integer> have = new HashMap<>();

        for (Inserted i : in) {
            if (i.isAdjunct()) {
                // adjuncts only count their element; a missed one adds impurity, never potency
                i.element().ifPresent(e -> elements.merge(e, 1, Integer::sum));
                // A negative adjunct value marks a missed adjunct.
                if (i.adjunct() < 0) impurity += extras.missedAdjunct();
                continue;
            }
            // Only the first stack matching the main item counts as main; later copies of it score
            // as ordinary ingredients.
            boolean main = !mainSeen && i.item().equals(recipe.main().item());
            if (main) {
                mainSeen = true;
                // the main ingredient's element counts twice when it matches the fire element
                i.element().filter(e -> extras.fireElement().filter(e::equals).isPresent())
                        .ifPresent(e -> elements.merge(e, 1, Integer::sum));
            }
            potencySum += main ? i.potency() * extras.mainPotency() : i.potency();
            i.element().ifPresent(e -> elements.merge(e, 1, Integer::sum));
            have.merge(i.item(), 1, Integer::sum);
            if (i.prep() != 0) purity += 1f;                              // prepared ingredient
            if (i.timed() > 0) purity += 5f;                              // well-timed insertion
            else if (i.timed() < 0) impurity += 5f;                       // badly-timed insertion
            // Heat above 75 costs 1 impurity per 5 degrees. Example: heat 90 adds 3.
            if (i.heat() > 75f) impurity += (i.heat() - 75f) / 5f;        // overheated insertion
        }

        // forgiven lines are skipped first, each remaining unmet element line costs impurity
        int forgive = extras.forgiveLines();
        for (AlchemyRecipe.ElementLine line : recipe.elements()) {
            if (line.met(elements.getOrDefault(line.element(), 0))) continue;
            // Forgiveness applies to the unmet lines in recipe order, so the earliest unmet lines
            // are the ones waived.
            if (forgive > 0) { forgive--; continue; }
            impurity += 10f;
        }

        for (AlchemyRecipe.Aux a : recipe.aux()) {
            // Surplus copies give a negative count here and add nothing.
            int missing = a.count() - have.getOrDefault(a.item(), 0);
            if (missing > 0) impurity += 10f * missing;                   // penalty per missing auxiliary item
        }

        // Potency is relative to the recipe's requirement and capped at 2. Example: a sum of 30
        // against a requirement of 20 gives 1.5.
        float potency = Math.min(2f, potencySum / recipe.requiredPotency());

        // The bonus scale affects only the purity passed to scoring; the returned Result keeps the
        // unscaled purity.
        float score = FurnaceBrew.score(potency, purity * bonus.purityScale(), impurity,
                brew.maxPurity(recipe.timedInsertions())) * bonus.multiplier();
        return new Result(purity, impurity, potency, score, FurnaceBrew.grade(score, gradeCap));
    }
}
