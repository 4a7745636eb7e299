package com.syrobex.murimcraft.body;

import com.syrobex.murimcraft.data.QiFamily;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The body cultivation arithmetic, pure: rungs, multipliers, diminishing
 * returns, combat effects and manual factors.
 */
public final class BodyMath {
    private BodyMath() {
    }

    public static final int RUNGS = 7;

    /** A weak point: back, above, legs. */
    public enum WeakPoint {
        BACK,
        ABOVE,
        LEGS;

        public static @Nullable WeakPoint parse(String id) {
            for (WeakPoint p : values()) {
                if (p.name().equalsIgnoreCase(id)) return p;
            }
            return null;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The rung reached at these points: how many thresholds are cleared. */
    public static int rung(float points, List<Float> thresholds) {
        int rung = 0;
        for (float threshold : thresholds) {
            // The 1e-4 slack lets a sum that lands a hair under a threshold through float rounding
            // still clear it. Thresholds must be ascending, since counting stops at the first one
            // not reached.
            if (points + 1e-4f < threshold) break;
            rung++;
        }
        return rung;
    }

    /** The threshold that clears the next rung, holding at the last. */
    public static float next(int rung, List<Float> thresholds) {
        // A rung past the end, including a fully cleared list, reads the last threshold, so a
        // maxed body still gets a target. An empty list throws.
        return thresholds.get(Math.min(rung, thresholds.size() - 1));
    }

    /**
     * The training multiplier: twice the grade times the share of the body on
     * the trained side, plus the manual and branch bonuses, never below the
     * floor.
     */
    public static float multiplier(float internal, float grade, boolean external,
            float manuals, float branch, float floor) {
        // The internal share is in [0, 1], so external training gets the complement: with internal
        // 0.3 and grade 1, external pays 2 × 1 × 0.7 = 1.4 before bonuses.
        float share = external ? (1f - internal) : internal;
        return Math.max(floor, 2f * grade * share + manuals + branch);
    }

    /** Below the cap a rung pays in full; at or past it, the given factor. */
    public static float capFactor(int rung, int cap, float factor) {
        return rung < cap ? 1f : factor;
    }

    /** The per-rung value for a realm, holding at the last. */
    public static int perRealm(List<Integer> table, int realm) {
        // Negative realms read the first entry and realms past the end read the last. An empty
        // table throws, since the upper bound becomes -1.
        return table.get(Math.clamp(realm, 0, table.size() - 1));
    }

    /**
     * What effort still pays after this much was already spent: each band of
     * width {@code step} pays at its own factor, and everything past the last
     * band pays at the final factor.
     */
    public static float diminished(float spent, float amount, float step, List<Float> factors) {
        if (amount <= 0) return 0f;
        float paid = 0f;
        float at = Math.max(0f, spent);
        float left = amount;
        // The 1e-6 tolerance ends the loop once float subtraction leaves only a crumb, so it
        // cannot spin on a residue that never reaches zero.
        while (left > 1e-6f) {
            // With step 10 and spent 25, effort starts in band 2. A step of zero or less makes
            // this division meaningless, so step must be positive.
            int stage = (int) Math.floor(at / step);
            // The last factor covers its own band and everything beyond it, so the rest is paid in
            // one go. Example: factors [1, 0.5, 0.25], step 10, spent 5, amount 30 gives 5×1 +
            // 10×0.5 + 15×0.25 = 13.75.
            if (stage >= factors.size() - 1) {
                return paid + left * factors.getLast();
            }
            // Only the part up to the band's upper edge is taken here, so each band pays at its
            // own factor.
            float inStage = Math.min(left, (stage + 1) * step - at);
            paid += inStage * factors.get(stage);
            at += inStage;
            left -= inStage;
        }
        return paid;
    }

    /** What training on exhaustion still earns for this much debt. */
    public static float strainFactor(float debt, List<BodyRules.Band> bands) {
        float factor = 1f;
        // Bands must be in ascending order of their start, because the last band reached wins.
        // Debt below every band keeps the full factor of 1.
        for (BodyRules.Band band : bands) if (debt >= band.from()) factor = band.factor();
        return factor;
    }

    /**
     * What leaves pending per settle: a share of it, floored so small piles
     * still arrive, and never more than is pending.
     */
    public static float settled(float pending, float share, float floor) {
        if (pending <= 0) return 0f;
        // Example: with 5 pending, share 0.1 and floor 1, this settles 1 and not 0.5. The min
        // stops the floor from settling more than exists.
        return Math.min(pending, Math.max(floor, pending * share));
    }

    /**
     * What pending above a level leaks per second: only the excess spills,
     * at the given rate per minute.
     */
    public static float leak(float pending, float stored, float perMinute) {
        // Example: 30 pending over 10 stored at 6 per minute leaks 20 × 6 / 60 = 2 per second.
        return pending > stored ? (pending - stored) * perMinute / 60f : 0f;
    }

    /** The body index: both rungs, plus the poison rung at its weight. */
    public static float index(int external, int internal, int severed, float poisonWeight) {
        return external + internal + poisonWeight * severed;
    }

    /**
     * A fraction from the floor up to full as the index reaches the expected
     * value; nothing expected means full.
     */
    public static float fill(float index, int grade, float floor) {
        // A grade of zero or less expects nothing, so the result is full. This check also guards
        // the division below.
        if (grade <= 0) return 1f;
        // Example: floor 0.4, index 3, grade 6 gives 0.4 + 0.6 × 0.5 = 0.7. An index at or past
        // the grade is capped at 1.
        return floor + (1f - floor) * Math.min(1f, index / grade);
    }

    /** What the gap below the expected index costs a breakthrough, capped. */
    public static float breakthroughPenalty(float index, int grade, float perGrade, float cap) {
        return Math.min(cap, perGrade * Math.max(0f, grade - index));
    }

    /** What lands through a body hardened externally. */
    public static float physicalTaken(int external, BodyRules.Effects fx, float scale) {
        // This is the fraction of damage taken. It is clamped at 0, so high rungs can nullify
        // damage but never heal.
        return Math.max(0f, 1f - external * fx.physical() * scale);
    }

    /** What lands of a technique: reduced by both the external and the internal rung. */
    public static float techniqueTaken(int external, int internal, BodyRules.Effects fx, float scale) {
        float viaSkin = Math.max(0f, 1f - external * fx.techniqueExternal() * scale);
        float viaMeridians = Math.max(0f, 1f - internal * fx.techniqueInternal() * scale);
        // The two reductions multiply rather than add: 0.8 through the skin and 0.5 through the
        // meridians let 0.4 through.
        return viaSkin * viaMeridians;
    }

    /** A duration factor shrinking with each rung, floored at 0.1. */
    public static float duration(int severed, float perSevered, float scale) {
        return Math.max(0.1f, 1f - severed * perSevered * scale);
    }

    /** What a body's rungs are worth in health, plus the balance bonus. */
    public static float health(int external, int internal, BodyRules.Effects fx, BodyRules.Balance balance) {
        float hearts = external * fx.externalHealth() + internal * fx.internalHealth();
        boolean balanced = balanced(external, internal, balance);
        return hearts + (balanced ? balance.health() : 0f);
    }

    /** Whether both rungs reach the minimum and sit within the allowed gap. */
    public static boolean balanced(int external, int internal, BodyRules.Balance balance) {
        return external >= balance.min() && internal >= balance.min()
                && Math.abs(external - internal) <= balance.gap();
    }

    /** How far a body heavier on the outside counts against it, past the free rungs. */
    public static int heavy(int external, int internal, BodyRules.Heavy heavy) {
        int gap = external - internal;
        // Once the gap qualifies, the free rungs are subtracted. If free is larger than gap, this
        // returns a negative value.
        return gap >= heavy.gap() ? gap - heavy.free() : 0;
    }

    /** What a body answers with on its own: gang outranks shield, both are internal. */
    public static float shield(int internal, BodyRules.Abilities a) {
        // Gang is checked first, so it replaces the shield rather than stacking with it.
        if (internal >= a.gangRung()) return a.gang();
        return internal >= a.shieldRung() ? a.shield() : 0f;
    }

    /** What the shield takes out of Qi: what it stopped, times what stopping costs. */
    public static float shieldCost(float absorbed, float frac, float cost) {
        return absorbed * frac * cost;
    }

    /**
     * Whether a strike came from behind, measured against the direction the
     * body faces. A zero-length direction never counts.
     */
    public static boolean behind(float facingDeg, double dirX, double dirZ) {
        double len = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (len < 1e-4) return false;
        double rad = Math.toRadians(facingDeg);
        // Facing vector for a yaw in degrees: 0° faces +Z and 90° faces −X.
        double facingX = -Math.sin(rad);
        double facingZ = Math.cos(rad);
        // The cosine between facing and the strike direction. Only the horizontal direction is
        // normalised; the facing vector is already unit length.
        double facingMatch = (facingX * dirX + facingZ * dirZ) / len;
        // within 45° either side of straight behind
        return facingMatch <= -Math.cos(Math.toRadians(45));
    }

    /** Whether a strike lands on the given weak point. */
    public static boolean onWeakPoint(WeakPoint point, float facingDeg, double dirX, double dirY,
            double dirZ, float topDy, boolean lowerHalf) {
        return switch (point) {
            case BACK -> behind(facingDeg, dirX, dirZ);
            case ABOVE -> dirY > topDy;
            case LEGS -> lowerHalf;
        };
    }

    /** What the next pill this realm earns: decay, by how many the body already took. */
    public static float pillFactor(int alreadyTaken, float decay) {
        // Example: decay 0.8 and two pills already taken gives 0.64. Negative counts are treated
        // as zero, so the first pill pays in full.
        return (float) Math.pow(decay, Math.max(0, alreadyTaken));
    }

    /**
     * What a bath yields: the summed potency, clamped into a band, scaled by
     * the vessel.
     */
    public static float bathPotency(float pigmentSum, float min, float max, float vessel) {
        if (pigmentSum <= 0f) return 0f;
        // Any positive sum is raised to at least min. Only a zero or negative sum yields nothing.
        return Math.clamp(pigmentSum, min, max) * vessel;
    }

    /** Whether a bath scalds: the potency outruns what the realm tolerates. */
    public static boolean scalds(float potency, int realm, float base, float perRealm) {
        // The 1e-4 slack keeps a potency exactly at the limit, give or take float error, from
        // scalding.
        return potency > base + perRealm * realm + 1e-4f;
    }

    /** What a gain lands at: the raw amount times every modifier that reaches it. */
    public static float gain(float roll, float multiplier, float capFactor, float injuryFactor,
            float strainFactor, float affinity, float temper) {
        return roll * multiplier * capFactor * injuryFactor * strainFactor * affinity * temper;
    }

    // --- manuals ---

    /**
     * How well a method fits a manual's families: listed (or a demonic
     * manual) fits fully; a demonic method on a manual of only pure and earth
     * families takes the Buddhist factor, otherwise the demonic one; anything
     * else is unlisted.
     */
    public static float compatibility(QiFamily manual, Collection<QiFamily> place, boolean demonicManual, BodyRules.Manuals m) {
        // A demonic manual, or a family listed for the place, fits fully before any other rule is
        // checked.
        if (demonicManual || place.contains(manual)) return m.listed();
        if (manual == QiFamily.DEMONIC) {
            // An empty place is not counted as pure, so a demonic method there takes the demonic
            // factor.
            boolean purePlace = !place.isEmpty()
                    && place.stream().allMatch(f -> f == QiFamily.PURE || f == QiFamily.EARTH);
            return purePlace ? m.buddhistDemonic() : m.demonicBends();
        }
        return m.unlisted();
    }

    /** A manual's share: twice the grade times the trained side, compatibility and slot. */
    public static float manualShare(float internal, float grade, boolean external, float compatibility, float slotFactor) {
        return 2f * grade * (external ? (1f - internal) : internal) * compatibility * slotFactor;
    }

    /** What carrying two earns: the second-slot factor, unless the method is dual. */
    public static float slotFactor(int active, boolean dual, BodyRules.Manuals m) {
        return active >= 2 && !dual ? m.secondSlot() : 1f;
    }

    /** What a switch costs: the first is free, the rest cost a share of merit. */
    public static int switchCost(int merit, boolean firstBind, BodyRules.Manuals m) {
        // Negative merit is treated as zero. The cost is rounded down, so 15 merit at 0.1 costs 1.
        return firstBind ? 0 : (int) Math.floor(Math.max(0, merit) * m.switchMerit());
    }

    /** Ticks until the next switch may be made; zero if none was made yet. */
    public static long switchWait(long now, long lastGame, BodyRules.Manuals m) {
        // A negative value marks a body that has never switched.
        if (lastGame < 0) return 0;
        // 24000 ticks make one day. The wait is clamped at zero once the time has passed.
        return Math.max(0, lastGame + m.switchDays() * 24000L - now);
    }
}
