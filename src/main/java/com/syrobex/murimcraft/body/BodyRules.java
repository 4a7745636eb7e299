/*
 * Gathers the body system's tunable numbers into nested immutable records. Each record has a codec
 * that reads it from datapack JSON and checks each field's range, and most have a DEFAULT instance
 * built in code. The top-level codec also requires the thresholds to rise strictly.
 * of(RegistryAccess) returns the default entry of the body_rules registry, or DEFAULT when the
 * registry or the entry is absent. kind(name) reads one entry from the kinds map, and the string
 * constants name the keys of that map.
 */
package com.syrobex.murimcraft.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Datapack-tunable body rules, read from the default entry of the body_rules
 * registry. DEFAULT stands in when that entry is missing.
 */
public record BodyRules(
        List<Float> thresholds, List<Integer> externalCaps, List<Integer> internalCaps,
        List<Integer> expectedIndex, float aboveCap, float floor, int taught,
        Diminishing diminishing, Strain strain, Settle settle,
        Map<String, Kind> kinds, Training training, Effects effects, Foundation foundation,
        Abilities abilities, Manuals manuals) {

    /**
     * The step must lie in 1..100000 and the factor list must hold one to eight entries, so an
     * empty factors list fails to decode. DEFAULT has three factors (1, 0.5, 0.2) and a step of
     * 60.
     */
    public record Diminishing(float step, List<Float> factors) {
        public static final Diminishing DEFAULT = new Diminishing(60f, List.of(1f, 0.5f, 0.2f));

        /**
         * Fields in every group here are listed in component order, because apply hands the
         * decoded values to the record constructor by position; swapping two same-typed lines
         * would silently swap the values.
         */
        public static final Codec<Diminishing> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(1f, 100000f).fieldOf("step").forGetter(Diminishing::step),
                DataCodecs.UNIT.listOf(1, 8).fieldOf("factors").forGetter(Diminishing::factors))
                .apply(i, Diminishing::new)));
    }

    /**
     * A single from/factor pair; Strain keeps a list of these.
     */
    public record Band(float from, float factor) {
        public static final Codec<Band> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.NON_NEGATIVE.fieldOf("from").forGetter(Band::from),
                DataCodecs.UNIT.fieldOf("factor").forGetter(Band::factor)).apply(i, Band::new)));
    }

    /**
     * The codec checks each field only against its own range, so the order of the bands and the
     * order of sore, strained and max are left to the datapack. DEFAULT keeps both rising: bands
     * from 60, 85, 100, and sore 60, strained 85, max 100, with max equal to the last band's from.
     */
    public record Strain(List<Band> bands, float sore, float strained, float max,
                         float sinewChance, float sinewPending, int sinewSeconds) {
        public static final Strain DEFAULT = new Strain(
                List.of(new Band(60f, 0.5f), new Band(85f, 0.2f), new Band(100f, 0.1f)),
                60f, 85f, 100f, 0.02f, 20f, 60);

        /**
         * The bands list has no size bounds, so an empty list decodes. max must be at least 1 and
         * sinew_seconds must lie in 1..3600.
         */
        public static final Codec<Strain> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Band.CODEC.listOf().fieldOf("bands").forGetter(Strain::bands),
                DataCodecs.NON_NEGATIVE.fieldOf("sore").forGetter(Strain::sore),
                DataCodecs.NON_NEGATIVE.fieldOf("strained").forGetter(Strain::strained),
                Codec.floatRange(1f, 10000f).fieldOf("max").forGetter(Strain::max),
                DataCodecs.UNIT.fieldOf("sinew_chance").forGetter(Strain::sinewChance),
                DataCodecs.NON_NEGATIVE.fieldOf("sinew_pending").forGetter(Strain::sinewPending),
                Codec.intRange(1, 3600).fieldOf("sinew_seconds").forGetter(Strain::sinewSeconds))
                .apply(i, Strain::new)));
    }

    /**
     * One rest state's settings (share, min, strain); Settle holds three of these.
     */
    public record Rest(float share, float min, float strain) {
        public static final Codec<Rest> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.UNIT.fieldOf("share").forGetter(Rest::share),
                DataCodecs.NON_NEGATIVE.fieldOf("min").forGetter(Rest::min),
                DataCodecs.NON_NEGATIVE.fieldOf("strain").forGetter(Rest::strain))
                .apply(i, Rest::new)));
    }

    /**
     * In DEFAULT every Rest value rises from awake to seated to bath. Share goes 0.002, 0.01,
     * 0.03, min goes 0.02, 0.1, 0.3, and strain goes 0.1, 0.4, 1.
     */
    public record Settle(Rest awake, Rest seated, Rest bath,
                         float leakAbove, float leakPerMinute,
                         float mealSaturation, float mealStrain, float mealRelief, int mealSeconds) {
        public static final Settle DEFAULT = new Settle(
                new Rest(0.002f, 0.02f, 0.1f), new Rest(0.01f, 0.1f, 0.4f),
                new Rest(0.03f, 0.3f, 1f), 400f, 0.01f, 6f, 30f, 10f, 60);

        /**
         * meal_seconds accepts 0, unlike sinew_seconds in Strain, whose lower bound is 1.
         */
        public static final Codec<Settle> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Rest.CODEC.fieldOf("awake").forGetter(Settle::awake),
                Rest.CODEC.fieldOf("seated").forGetter(Settle::seated),
                Rest.CODEC.fieldOf("bath").forGetter(Settle::bath),
                DataCodecs.NON_NEGATIVE.fieldOf("leak_above").forGetter(Settle::leakAbove),
                DataCodecs.UNIT.fieldOf("leak_per_minute").forGetter(Settle::leakPerMinute),
                DataCodecs.NON_NEGATIVE.fieldOf("meal_saturation").forGetter(Settle::mealSaturation),
                DataCodecs.NON_NEGATIVE.fieldOf("meal_strain").forGetter(Settle::mealStrain),
                DataCodecs.NON_NEGATIVE.fieldOf("meal_relief").forGetter(Settle::mealRelief),
                Codec.intRange(0, 3600).fieldOf("meal_seconds").forGetter(Settle::mealSeconds))
                .apply(i, Settle::new)));
    }

    /**
     * Every field is optional with a zero or false default, so a kind written as an empty JSON
     * object decodes to a value equal to NONE. Only strain has a range below zero (-100..100), so
     * a kind may carry a negative strain.
     */
    public record Kind(float external, float internal, float strain, boolean diminish, float perMinute) {
        /**
         * kind() returns this all-zero, non-diminishing value for any name missing from the kinds
         * map, so callers never see null.
         */
        public static final Kind NONE = new Kind(0f, 0f, 0f, false, 0f);

        public static final Codec<Kind> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.NON_NEGATIVE.optionalFieldOf("external", 0f).forGetter(Kind::external),
                DataCodecs.NON_NEGATIVE.optionalFieldOf("internal", 0f).forGetter(Kind::internal),
                Codec.floatRange(-100f, 100f).optionalFieldOf("strain", 0f).forGetter(Kind::strain),
                Codec.BOOL.optionalFieldOf("diminish", false).forGetter(Kind::diminish),
                DataCodecs.NON_NEGATIVE.optionalFieldOf("per_minute", 0f).forGetter(Kind::perMinute))
                .apply(i, Kind::new)));
    }

    /**
     * Sixteen components, read by a codec with sixteen fields. place and bath nest their own
     * records.
     */
    public record Training(int strikeTicks, float strikeStrength, float softStrike,
                           int stanceSeconds, int waterfallColumn, float hpFloor, float bareTorso,
                           float techniqueExternal, float techniqueInternal, int landedPerMinute,
                           float breakthroughExternal, float breakthroughInternal,
                           float youthFloor, float youthBonus,
                           Place place, Bath bath) {
        public static final Training DEFAULT = new Training(10, 0.9f, 0.5f, 30, 3, 0.3f, 1.5f,
                0.1f, 0.3f, 3, 20f, 40f, 3000f, 600f, Place.DEFAULT, Bath.DEFAULT);

        /**
         * A training object may leave out place and bath, and then Place.DEFAULT and Bath.DEFAULT
         * are used. Every other field is required. strike_ticks, stance_seconds and
         * waterfall_column have a lower bound of 1, and bare_torso must lie in 1..10.
         */
        public static final Codec<Training> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 200).fieldOf("strike_ticks").forGetter(Training::strikeTicks),
                DataCodecs.UNIT.fieldOf("strike_strength").forGetter(Training::strikeStrength),
                DataCodecs.UNIT.fieldOf("soft_strike").forGetter(Training::softStrike),
                Codec.intRange(1, 600).fieldOf("stance_seconds").forGetter(Training::stanceSeconds),
                Codec.intRange(1, 32).fieldOf("waterfall_column").forGetter(Training::waterfallColumn),
                DataCodecs.UNIT.fieldOf("hp_floor").forGetter(Training::hpFloor),
                Codec.floatRange(1f, 10f).fieldOf("bare_torso").forGetter(Training::bareTorso),
                DataCodecs.NON_NEGATIVE.fieldOf("technique_external").forGetter(Training::techniqueExternal),
                DataCodecs.NON_NEGATIVE.fieldOf("technique_internal").forGetter(Training::techniqueInternal),
                Codec.intRange(0, 600).fieldOf("landed_per_minute").forGetter(Training::landedPerMinute),
                DataCodecs.NON_NEGATIVE.fieldOf("breakthrough_external").forGetter(Training::breakthroughExternal),
                DataCodecs.NON_NEGATIVE.fieldOf("breakthrough_internal").forGetter(Training::breakthroughInternal),
                DataCodecs.NON_NEGATIVE.fieldOf("youth_floor").forGetter(Training::youthFloor),
                DataCodecs.NON_NEGATIVE.fieldOf("youth_bonus").forGetter(Training::youthBonus),
                Place.CODEC.optionalFieldOf("place", Place.DEFAULT).forGetter(Training::place),
                Bath.CODEC.optionalFieldOf("bath", Bath.DEFAULT).forGetter(Training::bath))
                .apply(i, Training::new)));
    }

    /** Ground rules: where practice bites, and the practice walks. */
    public record Place(float site, float siteStrain, float branch,
                        int lanePosts, int laneSeconds, float stakeGap) {
        /**
         * DEFAULT: site and branch 1.25, site_strain 0.8, 18 lane posts, 60 lane seconds, stake
         * gap 1.5.
         */
        public static final Place DEFAULT = new Place(1.25f, 0.8f, 1.25f, 18, 60, 1.5f);

        /**
         * The float fields are bounded 0..4 (stake_gap 0..8), and both integer fields must be at
         * least 1.
         */
        public static final Codec<Place> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0f, 4f).fieldOf("site").forGetter(Place::site),
                Codec.floatRange(0f, 4f).fieldOf("site_strain").forGetter(Place::siteStrain),
                Codec.floatRange(0f, 4f).fieldOf("branch").forGetter(Place::branch),
                Codec.intRange(1, 64).fieldOf("lane_posts").forGetter(Place::lanePosts),
                Codec.intRange(1, 600).fieldOf("lane_seconds").forGetter(Place::laneSeconds),
                Codec.floatRange(0f, 8f).fieldOf("stake_gap").forGetter(Place::stakeGap))
                .apply(i, Place::new)));
    }

    /** The pot's rules, and what an ingredient may do. */
    public record Bath(int heatSeconds, int doseSeconds, int maxItems,
                       float minPotency, float maxPotency, float cauldron,
                       float scaldBase, float scaldPerRealm, float scaldDamage,
                       float qiShare, float bloodPool, float pillDecay, int weaknessSeconds) {
        /**
         * DEFAULT allows up to 3 items, with potency between 0.5 and 2.
         */
        public static final Bath DEFAULT = new Bath(60, 60, 3, 0.5f, 2f, 0.5f,
                1f, 0.25f, 1f, 0.005f, 1.5f, 0.7f, 5);

        /**
         * heat_seconds may be 0, but dose_seconds and max_items need at least 1. min_potency and
         * max_potency are each checked against 0..10 only, so nothing here rejects a minimum above
         * the maximum.
         */
        public static final Codec<Bath> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 3600).fieldOf("heat_seconds").forGetter(Bath::heatSeconds),
                Codec.intRange(1, 3600).fieldOf("dose_seconds").forGetter(Bath::doseSeconds),
                Codec.intRange(1, 9).fieldOf("max_items").forGetter(Bath::maxItems),
                Codec.floatRange(0f, 10f).fieldOf("min_potency").forGetter(Bath::minPotency),
                Codec.floatRange(0f, 10f).fieldOf("max_potency").forGetter(Bath::maxPotency),
                DataCodecs.UNIT.fieldOf("cauldron").forGetter(Bath::cauldron),
                Codec.floatRange(0f, 10f).fieldOf("scald_base").forGetter(Bath::scaldBase),
                Codec.floatRange(0f, 10f).fieldOf("scald_per_realm").forGetter(Bath::scaldPerRealm),
                DataCodecs.NON_NEGATIVE.fieldOf("scald_damage").forGetter(Bath::scaldDamage),
                DataCodecs.UNIT.fieldOf("qi_share").forGetter(Bath::qiShare),
                Codec.floatRange(0f, 10f).fieldOf("blood_pool").forGetter(Bath::bloodPool),
                DataCodecs.UNIT.fieldOf("pill_decay").forGetter(Bath::pillDecay),
                Codec.intRange(0, 600).fieldOf("weakness_seconds").forGetter(Bath::weaknessSeconds))
                .apply(i, Bath::new)));
    }

    /** Severity caps of the system's effects. */
    public record Effects(float externalHealth, float internalHealth, float physical,
                          float techniqueExternal, float techniqueInternal,
                          float debuffs, float stagger, float knockback, float hand,
                          float melee, float hunger, float fall, float regen,
                          float qiRegen, float qinggong, float deviation) {
        /**
         * DEFAULT sets the sixteen caps in component order. The largest is stagger at 0.10, then
         * deviation at 0.08.
         */
        public static final Effects DEFAULT = new Effects(0.04f, 0.03f, 0.05f,
                0.02f, 0.04f, 0.06f, 0.10f, 0.05f, 0.06f, 0.03f, 0.04f, 0.03f, 0.04f, 0.03f,
                0.04f, 0.08f);

        /**
         * RecordCodecBuilder's group takes at most sixteen fields, and this record, Training,
         * Abilities and BodyRules each use all sixteen. Adding a component to any of them needs
         * the fields split across nested codecs. regen is read with NON_NEGATIVE while the other
         * caps use UNIT.
         */
        public static final Codec<Effects> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.UNIT.fieldOf("external_health").forGetter(Effects::externalHealth),
                DataCodecs.UNIT.fieldOf("internal_health").forGetter(Effects::internalHealth),
                DataCodecs.UNIT.fieldOf("physical").forGetter(Effects::physical),
                DataCodecs.UNIT.fieldOf("technique_external").forGetter(Effects::techniqueExternal),
                DataCodecs.UNIT.fieldOf("technique_internal").forGetter(Effects::techniqueInternal),
                DataCodecs.UNIT.fieldOf("debuffs").forGetter(Effects::debuffs),
                DataCodecs.UNIT.fieldOf("stagger").forGetter(Effects::stagger),
                DataCodecs.UNIT.fieldOf("knockback").forGetter(Effects::knockback),
                DataCodecs.UNIT.fieldOf("hand").forGetter(Effects::hand),
                DataCodecs.UNIT.fieldOf("melee").forGetter(Effects::melee),
                DataCodecs.UNIT.fieldOf("hunger").forGetter(Effects::hunger),
                DataCodecs.UNIT.fieldOf("fall").forGetter(Effects::fall),
                DataCodecs.NON_NEGATIVE.fieldOf("regen").forGetter(Effects::regen),
                DataCodecs.UNIT.fieldOf("qi_regen").forGetter(Effects::qiRegen),
                DataCodecs.UNIT.fieldOf("qinggong").forGetter(Effects::qinggong),
                DataCodecs.UNIT.fieldOf("deviation").forGetter(Effects::deviation))
                .apply(i, Effects::new)));
    }

    /** Foundation: toxicity, breakthrough multiplier, hard floor. */
    public record Foundation(float floor, float poisonWeight,
                             float breakthroughPerRung, float breakthroughMax) {
        /**
         * With these defaults breakthroughMax (0.15) is exactly five times breakthroughPerRung
         * (0.03).
         */
        public static final Foundation DEFAULT = new Foundation(0.75f, 0.5f, 0.03f, 0.15f);

        public static final Codec<Foundation> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.UNIT.fieldOf("floor").forGetter(Foundation::floor),
                DataCodecs.NON_NEGATIVE.fieldOf("poison_weight").forGetter(Foundation::poisonWeight),
                DataCodecs.UNIT.fieldOf("breakthrough_per_rung").forGetter(Foundation::breakthroughPerRung),
                DataCodecs.UNIT.fieldOf("breakthrough_max").forGetter(Foundation::breakthroughMax))
                .apply(i, Foundation::new)));
    }

    /** Where the abilities open and how hard they bite. */
    public record Abilities(int shieldRung, float shield,
                            int gangRung, float gang,
                            float shieldCost, float shieldStop,
                            int weakRung, float weakFactor, float weakAbove, String weakDefault,
                            int frameRung, int bladeRung, float bladeShare, float capstoneBonus,
                            Balance balance, Heavy heavy) {
        /**
         * DEFAULT opens the shield at rung 4 and gang at rung 5, weak points at rung 4 with
         * default "back", frame at rung 6 and blade at rung 7.
         */
        public static final Abilities DEFAULT = new Abilities(4, 0.15f, 5, 0.25f,
                0.005f, 0.10f, 4, 1.2f, 1.5f, "back", 6, 7, 0.10f, 0.10f,
                Balance.DEFAULT, Heavy.DEFAULT);

        /**
         * Every rung field is bounded 1..8 and weak_factor 1..4. Each rung is checked on its own,
         * with no ordering among them.
         */
        public static final Codec<Abilities> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 8).fieldOf("shield_rung").forGetter(Abilities::shieldRung),
                DataCodecs.UNIT.fieldOf("shield").forGetter(Abilities::shield),
                Codec.intRange(1, 8).fieldOf("gang_rung").forGetter(Abilities::gangRung),
                DataCodecs.UNIT.fieldOf("gang").forGetter(Abilities::gang),
                DataCodecs.UNIT.fieldOf("shield_cost").forGetter(Abilities::shieldCost),
                DataCodecs.UNIT.fieldOf("shield_stop").forGetter(Abilities::shieldStop),
                Codec.intRange(1, 8).fieldOf("weak_rung").forGetter(Abilities::weakRung),
                Codec.floatRange(1f, 4f).fieldOf("weak_factor").forGetter(Abilities::weakFactor),
                DataCodecs.NON_NEGATIVE.fieldOf("weak_above").forGetter(Abilities::weakAbove),
                Codec.STRING.validate(s -> BodyMath.WeakPoint.parse(s) != null
                        ? DataResult.success(s)
                        : DataResult.error(() -> "unknown weak point " + s))
                        .fieldOf("weak_default").forGetter(Abilities::weakDefault),
                Codec.intRange(1, 8).fieldOf("frame_rung").forGetter(Abilities::frameRung),
                Codec.intRange(1, 8).fieldOf("blade_rung").forGetter(Abilities::bladeRung),
                DataCodecs.UNIT.fieldOf("blade_share").forGetter(Abilities::bladeShare),
                DataCodecs.UNIT.fieldOf("capstone_bonus").forGetter(Abilities::capstoneBonus),
                Balance.CODEC.fieldOf("balance").forGetter(Abilities::balance),
                Heavy.CODEC.fieldOf("heavy").forGetter(Abilities::heavy))
                .apply(i, Abilities::new)));
    }

    /** The rung gap an ability may cross, and the health/damage it trades away. */
    public record Balance(int min, int gap, float health, float damage) {
        /**
         * DEFAULT: min 3, gap 1, and 0.05 for both health and damage.
         */
        public static final Balance DEFAULT = new Balance(3, 1, 0.05f, 0.05f);

        /**
         * min and gap may each be 0, within 0..7.
         */
        public static final Codec<Balance> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 7).fieldOf("min").forGetter(Balance::min),
                Codec.intRange(0, 7).fieldOf("gap").forGetter(Balance::gap),
                DataCodecs.UNIT.fieldOf("health").forGetter(Balance::health),
                DataCodecs.UNIT.fieldOf("damage").forGetter(Balance::damage)).apply(i, Balance::new)));
    }

    /** Heavy strikes: the rung gap that buys them, and the leap one spends. */
    public record Heavy(int gap, int free, float leap) {
        /**
         * DEFAULT: gap 3, free 2, leap 0.04.
         */
        public static final Heavy DEFAULT = new Heavy(3, 2, 0.04f);

        /**
         * gap needs at least 1, while free may be 0.
         */
        public static final Codec<Heavy> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 7).fieldOf("gap").forGetter(Heavy::gap),
                Codec.intRange(0, 7).fieldOf("free").forGetter(Heavy::free),
                DataCodecs.UNIT.fieldOf("leap").forGetter(Heavy::leap)).apply(i, Heavy::new)));
    }

    /** The manual streams and the lineage gates. */
    public record Manuals(float secondSlot, float secondStrain,
                          float listed, float unlisted,
                          float buddhistDemonic, float demonicBends,
                          float branchSide, float branchCore,
                          float switchMerit, int switchDays,
                          int joinRank, int joinRealm,
                          java.util.List<String> gated) {
        /**
         * The gated defaults are written as literals that match POISON_TAKEN and THROWN_LANDED, so
         * renaming either constant does not change this list.
         */
        public static final Manuals DEFAULT = new Manuals(0.60f, 1.25f, 1.0f, 0.8f,
                0.4f, 0.8f, 0.3f, 0.15f, 0.2f, 3, 2, 2,
                java.util.List.of("poison_taken", "thrown_landed"));

        /**
         * gated defaults to an empty list when left out, and the top-level codec also makes the
         * whole manuals object optional, falling back to DEFAULT. second_strain is bounded 1..4,
         * switch_days 0..365, join_rank 0..16 and join_realm 0..9.
         */
        public static final Codec<Manuals> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.UNIT.fieldOf("second_slot").forGetter(Manuals::secondSlot),
                Codec.floatRange(1f, 4f).fieldOf("second_strain").forGetter(Manuals::secondStrain),
                Codec.floatRange(0f, 2f).fieldOf("listed").forGetter(Manuals::listed),
                Codec.floatRange(0f, 2f).fieldOf("unlisted").forGetter(Manuals::unlisted),
                Codec.floatRange(0f, 2f).fieldOf("buddhist_demonic").forGetter(Manuals::buddhistDemonic),
                Codec.floatRange(0f, 2f).fieldOf("demonic_bends").forGetter(Manuals::demonicBends),
                Codec.floatRange(0f, 4f).fieldOf("branch_side").forGetter(Manuals::branchSide),
                Codec.floatRange(0f, 4f).fieldOf("branch_core").forGetter(Manuals::branchCore),
                DataCodecs.UNIT.fieldOf("switch_merit").forGetter(Manuals::switchMerit),
                Codec.intRange(0, 365).fieldOf("switch_days").forGetter(Manuals::switchDays),
                Codec.intRange(0, 16).fieldOf("join_rank").forGetter(Manuals::joinRank),
                Codec.intRange(0, 9).fieldOf("join_realm").forGetter(Manuals::joinRealm),
                Codec.STRING.listOf().optionalFieldOf("gated", java.util.List.of())
                        .forGetter(Manuals::gated))
                .apply(i, Manuals::new)));
    }

    /**
     * These names are keys into the kinds map, passed to kind() to fetch each activity's Kind.
     */
    public static final String POST_STRIKE = "post_strike";
    public static final String STANCE = "stance";
    public static final String WATERFALL = "waterfall";
    public static final String BLOWS_TAKEN = "blows_taken";
    public static final String BLOWS_LANDED = "blows_landed";
    public static final String TEMPER_FOCUS = "temper_focus";
    public static final String QI_SPENT = "qi_spent";
    public static final String BREAKTHROUGH = "breakthrough";
    public static final String TRIBULATION_BOLT = "tribulation_bolt";
    public static final String POISON_TAKEN = "poison_taken";
    public static final String BATH = "bath";
    public static final String BLOOD_POOL = "blood_pool";
    public static final String PILL = "pill";

    // The practice sites.
    public static final String IRON_SAND = "iron_sand";
    /**
     * Key of the stake-step entry in the kinds map.
     */
    public static final String STAKE_STEP = "stake_step";
    public static final String WOODEN_LANE = "wooden_lane";

    // Trap forest and thrown weapons.
    public static final String TRAP_FOREST = "trap_forest";
    /**
     * THROWN_LANDED also appears as a literal in Manuals.DEFAULT's gated list.
     */
    public static final String THROWN_LANDED = "thrown_landed";

    /** The default kind table. */
    public static final Map<String, Kind> DEFAULT_KINDS = Map.<String, Kind>ofEntries(
            Map.entry(POST_STRIKE, new Kind(0.4f, 0, 0.6f, true, 0)),
            Map.entry(STANCE, new Kind(0.15f, 0.05f, 0.2f, true, 0)),
            Map.entry(WATERFALL, new Kind(0.1f, 0.1f, 0.2f, true, 0)),
            Map.entry(BLOWS_TAKEN, new Kind(0.3f, 0.1f, 0.5f, false, 6f)),
            Map.entry(BLOWS_LANDED, new Kind(0.1f, 0, 0.1f, false, 0)),
            Map.entry(TEMPER_FOCUS, new Kind(0, 0.6f, 0.1f, false, 0)),
            Map.entry(QI_SPENT, new Kind(0, 0.5f, 0, false, 4f)),
            Map.entry(TRIBULATION_BOLT, new Kind(30f, 30f, 10f, false, 0)),
            Map.entry(POISON_TAKEN, new Kind(0, 0.2f, 0.05f, false, 6f)),
            Map.entry(BATH, new Kind(0.2f, 0.2f, 0, false, 0)),
            Map.entry(BLOOD_POOL, new Kind(0.2f, 0.2f, 0, false, 0)),
            Map.entry(PILL, new Kind(0, 0, 0, false, 0)),
            Map.entry(IRON_SAND, new Kind(0.6f, 0, 1f, true, 0)),
            Map.entry(STAKE_STEP, new Kind(0.5f, 0, 0.5f, true, 0)),
            Map.entry(WOODEN_LANE, new Kind(60f, 0, 30f, true, 0)),
            Map.entry(TRAP_FOREST, new Kind(0.45f, 0.15f, 0.5f, false, 9f)),
            Map.entry(THROWN_LANDED, new Kind(0.1f, 0, 0.1f, false, 0.3f)),
            Map.entry("motion", new Kind(0.1f, 0, 0.25f, false, 3f)),
            Map.entry("footwork", new Kind(0.05f, 0, 0.1f, false, 3f)),
            Map.entry("smith_work", new Kind(1f, 0.25f, 0.3f, true, 60f)));

    /**
     * Built directly rather than decoded, so the codec checks never run on it and its values must
     * be kept valid by hand. It has 7 thresholds and 9 entries in each cap and index list,
     * matching the codec's fixed sizes. The thresholds rise from 120 to 8400, which satisfies the
     * rising check.
     */
    public static final BodyRules DEFAULT = new BodyRules(
            List.of(120f, 360f, 840f, 1680f, 3000f, 5100f, 8400f),
            List.of(2, 2, 3, 4, 4, 5, 6, 7, 7),
            List.of(0, 1, 2, 2, 3, 4, 5, 6, 7),
            List.of(0, 0, 1, 2, 4, 5, 7, 9, 11),
            0.15f, 0.25f, 3,
            Diminishing.DEFAULT, Strain.DEFAULT, Settle.DEFAULT, DEFAULT_KINDS,
            Training.DEFAULT, Effects.DEFAULT, Foundation.DEFAULT, Abilities.DEFAULT,
            Manuals.DEFAULT);

    /**
     * Beyond the per-field ranges, the thresholds must strictly rise.
     */
    public static final Codec<BodyRules> CODEC = DataCodecs.strict(RecordCodecBuilder.<BodyRules>mapCodec(i -> i.group(
            Codec.floatRange(1f, 1_000_000f).listOf(7, 7).fieldOf("thresholds").forGetter(BodyRules::thresholds),
            Codec.intRange(0, 7).listOf(9, 9).fieldOf("external_caps").forGetter(BodyRules::externalCaps),
            Codec.intRange(0, 7).listOf(9, 9).fieldOf("internal_caps").forGetter(BodyRules::internalCaps),
            Codec.intRange(0, 18).listOf(9, 9).fieldOf("expected_index").forGetter(BodyRules::expectedIndex),
            DataCodecs.UNIT.fieldOf("above_cap").forGetter(BodyRules::aboveCap),
            DataCodecs.UNIT.fieldOf("floor").forGetter(BodyRules::floor),
            Codec.intRange(0, 7).fieldOf("taught").forGetter(BodyRules::taught),
            Diminishing.CODEC.fieldOf("diminishing").forGetter(BodyRules::diminishing),
            Strain.CODEC.fieldOf("strain").forGetter(BodyRules::strain),
            Settle.CODEC.fieldOf("settle").forGetter(BodyRules::settle),
            Codec.unboundedMap(Codec.STRING, Kind.CODEC).fieldOf("kinds").forGetter(BodyRules::kinds),
            Training.CODEC.fieldOf("training").forGetter(BodyRules::training),
            Effects.CODEC.fieldOf("effects").forGetter(BodyRules::effects),
            Foundation.CODEC.fieldOf("foundation").forGetter(BodyRules::foundation),
            Abilities.CODEC.fieldOf("abilities").forGetter(BodyRules::abilities),
            Manuals.CODEC.optionalFieldOf("manuals", Manuals.DEFAULT).forGetter(BodyRules::manuals))
            .apply(i, BodyRules::new)),
            r -> {
                // Compares each threshold with the one before it. With the seven required entries
                // that makes six comparisons, and equal neighbours fail too: for example, 360
                // followed by 360 returns the message.
                for (int k = 1; k < r.thresholds.size(); k++) {
                    if (r.thresholds.get(k) <= r.thresholds.get(k - 1)) return "thresholds must rise";
                }
                // No pair failed, so the lambda reports success by returning null.
                return null;
            });

    /**
     * Names missing from the kinds map fall back to NONE. For example, a datapack whose kinds map
     * has no "stance" entry makes kind("stance") yield all zeros with diminish false.
     */
    public Kind kind(String name) {
        return kinds.getOrDefault(name, Kind.NONE);
    }

    /**
     * Registry key murimcraft:body_rules, which the datapack entries are read from.
     */
    public static final ResourceKey<Registry<BodyRules>> REGISTRY =
            ResourceKey.createRegistryKey(id("body_rules"));
    /**
     * Only this entry, murimcraft:default, is consulted by of(); other entries in the registry are
     * never read here.
     */
    public static final ResourceKey<BodyRules> DEFAULT_KEY =
            ResourceKey.create(REGISTRY, id("default"));

    /**
     * Looks the registry up on every call with no caching. A missing registry gives an empty
     * Optional, which becomes null, and a missing entry makes getValue return null. Both cases end
     * in DEFAULT.
     */
    public static BodyRules of(RegistryAccess access) {
        BodyRules r = access.lookup(REGISTRY)
                .map(reg -> reg.getValue(DEFAULT_KEY))
                .orElse(null);
        return r == null ? DEFAULT : r;
    }

    /**
     * Builds identifiers in the murimcraft namespace for the registry and entry keys.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
