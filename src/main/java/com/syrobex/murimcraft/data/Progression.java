package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The cultivation progression data: how strong each realm makes a body, how long the climb takes, and what each
 * sword tier requires.
 *
 * @param gapjaYears the gapja span, in years
 * @param realms L0–L9 in order
 * @param climb real minutes from entering a realm to entering the next
 * @param swordTiers what realm and mastery each tier requires
 * @param breakthroughFailure what a failed breakthrough costs, by difficulty
 * @param chainQiDiscount the most a chain's Qi cost can be discounted
 * @param techniqueRules how techniques are built, weighted, and replaced
 * @param purity how impurity accrues, what regen and meditation recover, and the breakthrough bound.
 *               Absent → the default weights
 * @param pace the pace rules
 */
public record Progression(
        int gapjaYears, List<Realm> realms, Climb climb, Map<SwordTier, Threshold> swordTiers,
        // one failure preset per difficulty
        Map<Difficulty, FailurePreset> breakthroughFailure, float chainQiDiscount,
        TechniqueRules techniqueRules, PurityRules purity, PaceRules pace
) {
    /**
     * Realm levels run 0..REALMS-1; the realms list must hold exactly this many, which problem()
     * enforces at decode.
     */
    public static final int REALMS = 10;
    /** L8 is reachable by players; L9 (亢) is natural only. */
    public static final int PLAYER_MAX = 8;
    /**
     * NATURAL is the last index, REALMS - 1, one above PLAYER_MAX.
     */
    public static final int NATURAL = 9;

    /**
     * One realm's gameplay.
     */
    public record Realm(
            String id,
            float qiYears,                   // the Qi a realm holds: what it spends on techniques, bursts and schemes. 0/L0 is mortal: nothing to spend
            float damageMin,
            float damageMax,
            float chainWindow,               // seconds to hit the next move; 0 = chains cannot form at this realm
            float ward,                      // how much of an incoming blow the realm turns before it reaches the flesh
            boolean commonPoisons,           // whether common poisons are available at this realm
            int foodFloor,                   // the lowest hunger a breakthrough ever leaves you at
            // the wall INTO a realm (absent = no wall, once Qi is gathered)
            Optional<RealmWall> wall
    ) {
        /** Wall-less convenience so fixtures stay readable. */
        public Realm(String id, float qiYears, float damageMin, float damageMax,
                     float chainWindow, float ward, boolean commonPoisons) {
            // Food floor 0 and no wall: the convenience realm adds no breakthrough requirement
            // beyond gathering Qi.
            this(id, qiYears, damageMin, damageMax, chainWindow, ward, commonPoisons, 0, Optional.empty());
        }

        /**
         * Decoding checks ranges per field first, then the validator below; the validator returns
         * null when the realm is acceptable.
         */
        static final Codec<Realm> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.string(1, 32).fieldOf("id").forGetter(Realm::id),
                DataCodecs.NON_NEGATIVE.fieldOf("qi_years").forGetter(Realm::qiYears),
                DataCodecs.NON_NEGATIVE.fieldOf("damage_min").forGetter(Realm::damageMin),
                DataCodecs.NON_NEGATIVE.fieldOf("damage_max").forGetter(Realm::damageMax),
                DataCodecs.UNIT.optionalFieldOf("chain_window", 0f).forGetter(Realm::chainWindow),
                DataCodecs.UNIT.optionalFieldOf("ward", 0f).forGetter(Realm::ward),
                Codec.BOOL.optionalFieldOf("common_poisons", false).forGetter(Realm::commonPoisons),
                Codec.intRange(0, 19).optionalFieldOf("food_floor", 0).forGetter(Realm::foodFloor),
                RealmWall.CODEC.optionalFieldOf("wall").forGetter(Realm::wall)
            )
            .apply(i, (id, qiYears, dmin, dmax, window, ward, common, foodFloor, wall) ->
                new Realm(id, qiYears, dmin, dmax, window, ward, common, foodFloor, wall)
            )),
            r -> !r.id.matches("[a-z_]+") ? "Realm id must be [a-z_]+: " + r.id
                    : r.damageMin > r.damageMax ? "Realm " + r.id + ": damage_min > damage_max" : null);
    }

    /**
     * How long the climb through the realms takes in real time.
     *
     * @param firstRealmMinutes real minutes to enter L1 (level 1 from zero)
     * @param growth the next realm costs this many times the previous
     * @param minutes an explicit pace's L1–L8 minutes; empty → the exponential curve from the fields above
     */
    public record Climb(float firstRealmMinutes, float growth, List<Float> minutes) {
        /** Most paces are the exponential one — and must not have to pass an empty list to say so. */
        public Climb(float firstRealmMinutes, float growth) {
            // An empty minutes list is what selects the exponential curve in climbMinutes.
            this(firstRealmMinutes, growth, List.of());
        }

        /**
         * Ranges keep the curve finite and non-decreasing: growth of at least 1 means no realm is
         * quicker than the one before it.
         */
        static final Codec<Climb> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0.1f, 10000f).fieldOf("first_realm_minutes").forGetter(Climb::firstRealmMinutes),
                Codec.floatRange(1f, 4f).fieldOf("growth").forGetter(Climb::growth),
                Codec.floatRange(0.1f, 100000f).listOf().optionalFieldOf("minutes", List.of()).forGetter(Climb::minutes)
            ).apply(i, Climb::new)),
            // an explicit list must cover every player realm
            c -> !c.minutes.isEmpty() && c.minutes.size() != PLAYER_MAX
                    ? "climb.minutes lists the minutes of L1..L8: " + PLAYER_MAX + " numbers, got " + c.minutes.size() : null);
    }

    /**
     * A tier's required realm and mastery; problem() requires each tier to be strictly higher in
     * realm and no lower in mastery or reach bonus than the tier before it.
     */
    public record Threshold(int realm, float mastery, float reachBonus) {
        static final Codec<Threshold> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, REALMS - 1).fieldOf("realm").forGetter(Threshold::realm),
                DataCodecs.UNIT.fieldOf("mastery").forGetter(Threshold::mastery),
                Codec.floatRange(0, 8).fieldOf("reach_bonus").forGetter(Threshold::reachBonus)
            ).apply(i, Threshold::new)));
    }

    /** Four difficulties, each with its own failure preset. */
    public enum Difficulty {
        /**
         * Declaration order is not checked; each constant only needs a preset in
         * breakthrough_failure.
         */
        LIGHT, MODERATE, HARD, HARDCORE;
        /**
         * Named by DataCodecs.enumCodec, so renaming a constant changes the data key it is read
         * from.
         */
        static final Codec<Difficulty> CODEC = DataCodecs.enumCodec(Difficulty.class);
    }

    /**
     * What a failed breakthrough costs.
     *
     * @param qiLoss the fraction of the Qi a deviation scatters
     * @param progressLoss the fraction of breakthrough progress lost
     * @param deviationSeconds how long a deviation holds the body
     * @param deathChance the chance a failure kills
     * @param wipeOnDeath whether death after a failure wipes progress
     * @param rescuable whether the failure can still be undone by a rescue
     */
    public record FailurePreset(
            float qiLoss, float progressLoss, int deviationSeconds,
            float deathChance, boolean wipeOnDeath, boolean rescuable
    ) {
        /**
         * All fields are required, so a preset can never silently fall back to zero loss.
         */
        static final Codec<FailurePreset> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.UNIT.fieldOf("qi_loss").forGetter(FailurePreset::qiLoss),
                DataCodecs.UNIT.fieldOf("progress_loss").forGetter(FailurePreset::progressLoss),
                Codec.intRange(0, 7200).fieldOf("deviation_seconds").forGetter(FailurePreset::deviationSeconds),
                DataCodecs.UNIT.fieldOf("death_chance").forGetter(FailurePreset::deathChance),
                Codec.BOOL.fieldOf("wipe_on_death").forGetter(FailurePreset::wipeOnDeath),
                Codec.BOOL.fieldOf("rescuable").forGetter(FailurePreset::rescuable)
            ).apply(i, FailurePreset::new)));
    }

    /**
     * Only chain_qi_discount, technique_rules, purity and pace may be omitted; their defaults
     * apply.
     */
    public static final Codec<Progression> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(1, 1000).fieldOf("gapja_years").forGetter(Progression::gapjaYears),
            Realm.CODEC.listOf().fieldOf("realms").forGetter(Progression::realms),
            Climb.CODEC.fieldOf("climb").forGetter(Progression::climb),
            Codec.unboundedMap(SwordTier.CODEC, Threshold.CODEC).fieldOf("sword_tiers").forGetter(Progression::swordTiers),
            Codec.unboundedMap(Difficulty.CODEC, FailurePreset.CODEC).fieldOf("breakthrough_failure").forGetter(Progression::breakthroughFailure),
            DataCodecs.UNIT.optionalFieldOf("chain_qi_discount", 0.1f).forGetter(Progression::chainQiDiscount),
            TechniqueRules.CODEC.optionalFieldOf("technique_rules", TechniqueRules.DEFAULT).forGetter(Progression::techniqueRules),
            PurityRules.CODEC.optionalFieldOf("purity", PurityRules.DEFAULT).forGetter(Progression::purity),
            PaceRules.CODEC.optionalFieldOf("pace", PaceRules.DEFAULT).forGetter(Progression::pace)
        ).apply(i, Progression::new)), Progression::problem);

    /**
     * Returns the first problem found, or null when the data holds together; order matters, since
     * later checks index realms and tiers that the earlier checks guarantee.
     */
    private String problem() {
        // The size check must come first: the loop below indexes up to REALMS - 1.
        if (realms.size() != REALMS) return "Expected 10 realms (L0-L9), got " + realms.size();
        for (int l = 1; l < REALMS; l++) {
            Realm a = realms.get(l - 1);
            Realm b = realms.get(l);
            // Realms must be monotone: each field may equal but never drop below the realm before
            // it.
            if (b.qiYears < a.qiYears || b.damageMin < a.damageMin || b.damageMax < a.damageMax || b.chainWindow < a.chainWindow) {
                return "Realm L" + l + " (" + b.id + ") must not be weaker than L" + (l - 1);
            }
            // Run for every index from 1, so L0's id is still compared against the others.
            if (realms.stream().filter(r -> r.id.equals(b.id)).count() > 1) return "Duplicate realm id " + b.id;
        }
        // All tiers must be present, or the get calls in the loop below and in swordTier would
        // return null.
        if (!swordTiers.keySet().equals(EnumSet.allOf(SwordTier.class))) return "sword_tiers needs all four tiers";
        for (int t = 1; t < SwordTier.values().length; t++) {
            Threshold a = swordTiers.get(SwordTier.values()[t - 1]);
            Threshold b = swordTiers.get(SwordTier.values()[t]);
            // The realm must strictly rise, so at most one tier unlocks per realm.
            if (b.realm <= a.realm || b.mastery < a.mastery || b.reachBonus < a.reachBonus) {
                return "Sword tier " + DataCodecs.name(SwordTier.values()[t]) + " must be above the tier before it";
            }
        }
        // Each difficulty needs a preset, so a lookup by difficulty always finds one.
        if (!breakthroughFailure.keySet().equals(EnumSet.allOf(Difficulty.class))) return "breakthrough_failure needs all four presets";
        return techniqueRules.problem();
    }

    /** The highest tier whose both requirements hold. */
    public @Nullable SwordTier swordTier(int realm, float mastery) {
        // Null when even the lowest tier is unmet.
        SwordTier best = null;
        for (var tier : SwordTier.values()) {
            Threshold t = swordTiers.get(tier);
            // Tiers are scanned low to high and thresholds rise, so the last match is the highest
            // tier held.
            if (realm >= t.realm && mastery >= t.mastery) best = tier;
        }
        return best;
    }

    public float chainWindow(int level) {
        // Out-of-range levels clamp: -3 reads L0, 12 reads L9.
        return realms.get(Math.max(0, Math.min(REALMS - 1, level))).chainWindow;
    }

    /** Real minutes from entering {@code level} to entering {@code level + 1}; L8 is the player's ceiling. */
    public double climbMinutes(int level, double stepMultiplier) {
        // Negative levels also return 0.
        if (level <= 0) return 0; // level 0 is the entry floor: already here
        // an explicit pace wins; a list of the wrong length is refused at decode above
        if (!climb.minutes.isEmpty()) return climb.minutes.get(Math.min(level, PLAYER_MAX) - 1) * stepMultiplier;
        // Example: first 10, growth 2, level 3 gives 10 × 2² = 40 minutes, times the multiplier.
        return climb.firstRealmMinutes * Math.pow(climb.growth, level - 1) * stepMultiplier;
    }

    /** The wall INTO {@code realm}, if the designer set one. */
    public Optional<RealmWall> wallInto(int realm) {
        // L0 is where everyone starts, so it never has a wall; out-of-range realms get none
        // either.
        return realm > 0 && realm < REALMS ? realms.get(realm).wall : Optional.empty();
    }

    /**
     * The most impurity a breakthrough INTO {@code realm} lets through: the wall's own bound when it has one,
     * the purity rules' bound otherwise.
     */
    public float maxImpurityInto(int realm) {
        // A wall's own bound overrides the global one even when it is looser.
        return wallInto(realm).flatMap(RealmWall::maxImpurity).orElse(purity.breakthroughMaxImpurity());
    }

    /** The whole climb to L8, in hours, scaled by the multiplier. */
    public double totalClimbHours(double stepMultiplier) {
        double minutes = 0;
        // Counts L1 through L8 only; L9 is never climbed by a player.
        for (int l = 1; l <= PLAYER_MAX; l++) minutes += climbMinutes(l, stepMultiplier);
        return minutes / 60;
    }
}
