package com.syrobex.murimcraft.alchemy.divine;

import com.syrobex.murimcraft.alchemy.AlchemyRules;
import com.syrobex.murimcraft.alchemy.FurnaceBrew;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure rules for turning pills in a furnace: the load gate, the outcome of a turn and
 * the bracket shapes. The furnace block entity does the counting and asks; everything
 * here takes plain numbers.
 */
public final class NineTurns {

    private NineTurns() {
    }

    /** Why a furnace refuses a load. */
    public enum Refusal {
        OK,
        TURNED_OUT,
        /** The grade has reached the cap. */
        CAPPED,
        /** Grade 5 and above is divine and takes no turns. */
        DIVINE,
        /** The load differs from what is already loaded. */
        MIXED;

        public String key() {
            return "murimcraft.furnace.turn_refused." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The load gate.
     */
    public static Refusal canLoad(int grade, int turns, int cap, boolean sameAsLoaded,
                                  AlchemyRules.Turns t) {
        // The order sets which refusal is reported; a divine grade reports DIVINE even when turns
        // are also used up.
        if (grade >= 5) return Refusal.DIVINE;
        if (turns >= t.maxTurns()) return Refusal.TURNED_OUT;
        // Grade 4 is always a cap, even when the furnace's own cap is higher.
        if (grade >= cap || grade >= 4) return Refusal.CAPPED;
        if (!sameAsLoaded) return Refusal.MIXED;
        return Refusal.OK;
    }

    /** Whole sets only: leftovers are dropped by the integer division. */
    public static int sets(int pillsAtMain, AlchemyRules.Turns t) {
        // Example: 7 pills at 3 per set make 2 sets, and the seventh pill turns nothing.
        return pillsAtMain / t.pills();
    }

    /**
     * What a turn yields. {@code count==0} means nothing turned out and grade and turns
     * stay as they were. The grade caps at 4 and at the furnace's cap.
     */
    public record Outcome(int count, int grade, int turns) {
        public boolean ok() {
            return count > 0;
        }
    }

    public static Outcome outcome(int sets, int grade, int turns, int cap, float quality,
                                  AlchemyRules.Turns t) {
        // A failed turn keeps grade and turns as they were, so a low-quality turn costs no turn
        // count.
        if (sets <= 0 || quality < t.minQuality()) {
            return new Outcome(0, grade, turns);
        }
        // Example: 2 sets at yield 3, grade 2, cap 5 give 6 pills at grade 3; a grade of 4 stays
        // at 4.
        return new Outcome(sets * t.yield(),
                Math.min(grade + 1, Math.min(cap, 4)),
                turns + 1);
    }

    /**
     * One turn's bracket shape: the recipe's middle and last phases,
     * {@code t.seconds()} long each.
     */
    public static List<FurnaceBrew.Phase> phases(List<FurnaceBrew.Phase> recipe,
                                                 AlchemyRules.Turns t) {
        // For an even-length recipe this takes the later of the two middle phases; an empty recipe
        // throws.
        FurnaceBrew.Phase mid = recipe.get(recipe.size() / 2);
        FurnaceBrew.Phase last = recipe.get(recipe.size() - 1);
        return List.of(
                new FurnaceBrew.Phase(mid.lo(), mid.hi(), t.seconds()),
                new FurnaceBrew.Phase(last.lo(), last.hi(), t.seconds()));
    }

    /**
     * Quality in [0,1] of one brew measured against its own event purity.
     */
    public static float quality(FurnaceBrew b, float eventPurity) {
        // Event purity adds to both the score and its maximum; a negative value is not added to
        // the maximum, so it can only lower quality.
        float max = b.maxPurity(0) + Math.max(0f, eventPurity);
        // A maximum of zero or less gives quality 0 rather than dividing by it.
        return max <= 0f ? 0f : Math.clamp((b.purity + eventPurity - b.impurity) / max, 0f, 1f);
    }

    /**
     * The nine-turn loop: the recipe's phases cycled until there are nine, each
     * {@code seconds} long.
     */
    public static List<FurnaceBrew.Phase> divine(List<FurnaceBrew.Phase> recipe, float seconds) {
        ArrayList<FurnaceBrew.Phase> out = new ArrayList<>(9);
        for (int i = 0; i < 9; i++) {
            // Example: a 4-phase recipe gives phases 0,1,2,3,0,1,2,3,0. An empty recipe throws.
            FurnaceBrew.Phase p = recipe.get(i % recipe.size());
            out.add(new FurnaceBrew.Phase(p.lo(), p.hi(), seconds));
        }
        return out;
    }
}
