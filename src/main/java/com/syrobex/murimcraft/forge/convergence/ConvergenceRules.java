/*
 * Pure rules for the convergence ceremony, depending only on their arguments. They turn tuning
 * numbers and a Night of circumstances into a clamped multiplier and a rounded Price. They decide
 * from the world's lights and the chosen offerings whether the ceremony may start, where a missing
 * condition counts as dark. They hold the thresholds that depend on copy, plus the dipper star
 * pattern and its scaled, mirrored and turned variants.
 */
package com.syrobex.murimcraft.forge.convergence;

import com.syrobex.murimcraft.forge.artifact.LedgerRules;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public final class ConvergenceRules {

    private ConvergenceRules() {
    }

    public static final int DIVINE_CAPACITY = 5;

    /**
     * Stage cap: path stages and realms below this add cost in multiplier(), and at or above it
     * they add none.
     */
    public static final int TRANSCENDENT = 5;

    /** Outcome of a check; {@code about} names the condition at fault, if any. */
    public record Verdict(boolean ok, String reason, ConvergenceCondition about) {
        static final Verdict OK = new Verdict(true, "", null);

        static Verdict no(String reason, ConvergenceCondition about) {
            return new Verdict(false, "murimcraft.convergence.refuse." + reason, about);
        }
    }

    /** Every number the UI must decide against. */
    public record Price(float multiplier, int hearts, float leapStages, float companionYears) {
        /**
         * Unscaled price: multiplier 1, 4 hearts, 1 leap stage, 1 companion year.
         */
        public static final Price BASE = new Price(1, 4, 1, 1);
    }

    /** Everything the multiplier weighs. */
    public record Night(int d, int pathStage, boolean poorFengShui, int realm,
                        boolean heavenLit, boolean companion, boolean heldOriginal, boolean secondSmith,
                        boolean page) {
        /**
         * Leaves page false, so no page discount applies.
         */
        public Night(int d, int pathStage, boolean poorFengShui, int realm,
                     boolean heavenLit, boolean companion, boolean heldOriginal, boolean secondSmith) {
            this(d, pathStage, poorFengShui, realm, heavenLit, companion, heldOriginal, secondSmith, false);
        }
    }

    public static float multiplier(ConvergenceTuning.Price p, Night n) {
        // Costs add to 1 and discounts subtract: e.g. perDivine 0.5 with d 3 adds 1.0, and
        // gradeGap 0.25 at pathStage 3 adds 0.5, giving 2.5 before discounts. A d of 1 or less,
        // and stages at or above TRANSCENDENT, add nothing.
        float m = 1f + p.perDivine() * Math.max(0, n.d() - 1)
                + p.gradeGap() * Math.max(0, TRANSCENDENT - n.pathStage())
                + (n.poorFengShui() ? p.poorFengShui() : 0)
                + p.belowTranscendent() * Math.max(0, TRANSCENDENT - n.realm())
                - (n.heavenLit() ? p.heavenLit() : 0)
                - (n.companion() ? p.companion() : 0)
                - (n.heldOriginal() ? p.heldOriginal() : 0)
                - (n.secondSmith() ? p.secondSmith() : 0)
                - (n.page() ? p.page() : 0);
        // Math.clamp throws if the tuned min exceeds max.
        return Math.clamp(m, p.min(), p.max());
    }

    public static Price price(ConvergenceTuning.Price p, Night n) {
        float m = multiplier(p, n);
        /*
         * Hearts round to an even count of at least 2; leap stages round to a 0.5 grid of at least 0.5.
         */
        int hearts = Math.max(2, Math.round(p.hearts() * m / 2f) * 2);
        float leap = Math.max(0.5f, Math.round(p.leapStages() * m * 2f) / 2f);
        return new Price(m, hearts, leap, p.companionYears() * m);
    }

    /** Single sacrifice owner: copy 1/2 any, 3 mo ye only, 4+ none. */
    public static LedgerRules.Sacrifice sacrifice(int copy) {
        return copy <= 2 ? LedgerRules.Sacrifice.ANY
                : copy == 3 ? LedgerRules.Sacrifice.MO_YE_ONLY : LedgerRules.Sacrifice.NONE;
    }

    public static int heartMetals(int copy) {
        // Copies up to 2 need one heart metal, later copies two.
        return copy <= 2 ? 1 : 2;
    }

    public static boolean famousMelted(int copy) {
        // Same threshold at which sacrifice() returns NONE.
        return copy >= 4;
    }

    /**
     * Lit conditions stay lit; each offering marks the dark conditions it covers as paid.
     */
    public static EnumMap<ConvergenceCondition, Light> cover(Map<ConvergenceCondition, Light> world,
                                                             List<Offering> offerings) {
        EnumMap<ConvergenceCondition, Light> out = new EnumMap<>(ConvergenceCondition.class);
        for (ConvergenceCondition c : ConvergenceCondition.values())
            out.put(c, world.getOrDefault(c, Light.DARK) == Light.LIT ? Light.LIT : Light.DARK);
        for (Offering o : offerings)
            for (ConvergenceCondition c : o.covers())
                if (out.get(c) == Light.DARK) out.put(c, Light.PAID);
        return out;
    }

    public static Verdict allowed(Map<ConvergenceCondition, Light> world, List<Offering> offerings, int copy) {
        LedgerRules.Sacrifice sacrifice = sacrifice(copy);
        EnumSet<ConvergenceCondition> paid = EnumSet.noneOf(ConvergenceCondition.class);
        for (Offering o : offerings) {
            // Offerings are checked in order and the first failure wins: validity, then the copy's
            // sacrifice rule, then each covered condition must be unlit and not already paid by an
            // earlier offering. With no offerings the sacrifice rule never applies.
            if (!o.valid()) return Verdict.no("offering", o.covers().isEmpty() ? null : o.covers().get(0));
            if (sacrifice == LedgerRules.Sacrifice.NONE) return Verdict.no("no_sacrifice", null);
            if (sacrifice == LedgerRules.Sacrifice.MO_YE_ONLY && o.kind() != Offering.Kind.MO_YE_LEAP)
                return Verdict.no("mo_ye_only", null);
            for (ConvergenceCondition c : o.covers()) {
                if (world.getOrDefault(c, Light.DARK) == Light.LIT) return Verdict.no("already_lit", c);
                if (!paid.add(c)) return Verdict.no("paid_twice", c);
            }
        }
        // HEART must be lit by the world itself: an offering covering a lit HEART is refused above
        // as already_lit, and a dark HEART fails here even if paid.
        if (!world.getOrDefault(ConvergenceCondition.HEART, Light.DARK).equals(Light.LIT))
            return Verdict.no("heart", ConvergenceCondition.HEART);
        // Every condition must end lit or paid; the first dark one in enum order is named.
        for (ConvergenceCondition c : ConvergenceCondition.values())
            if (world.getOrDefault(c, Light.DARK) != Light.LIT && !paid.contains(c)) return Verdict.no("dark", c);
        return Verdict.OK;
    }

    public static float jealousy(int copy, int d, float jealousyBase, float jealousyPerDivine) {
        return LedgerRules.terms(copy, d, 0, jealousyBase, jealousyPerDivine).jealousy();
    }

    /** Star offsets of the dipper shape. */
    public static final int[][] DIPPER = {{0, 0}, {0, 2}, {2, 3}, {3, 1}, {5, 1}, {7, 0}, {9, 1}};

    /**
     * The dipper offsets scaled, optionally mirrored on z, then turned {@code quarter} quarter-turns.
     */
    public static int[][] dipper(int scale, int quarter, boolean mirror) {
        // quarter & 3 maps any int, negative included, to 0 to 3 turns, and each turn sends (x, z)
        // to (-z, x); e.g. offset {2, 3} at scale 2, not mirrored, one turn: (4, 6) becomes (-6,
        // 4).
        int[][] out = new int[DIPPER.length][2];
        for (int i = 0; i < DIPPER.length; i++) {
            int x = DIPPER[i][0] * scale;
            int z = DIPPER[i][1] * scale * (mirror ? -1 : 1);
            for (int q = 0; q < (quarter & 3); q++) {
                int t = x;
                x = -z;
                z = t;
            }
            out[i][0] = x;
            out[i][1] = z;
        }
        return out;
    }
}
