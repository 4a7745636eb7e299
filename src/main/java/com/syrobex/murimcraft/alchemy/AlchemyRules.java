package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Datapack-tuned furnace and turn dials: per-tier furnace busyness (set count and per-set band and
 * tempo shifts), the batch points per set, rote parameters, the event tuning, the qi-fire cost curve,
 * adjunct tuning, the multi-turn line and the overnight vigil. Loaded from one datapack file, not per
 * recipe.
 */
public record AlchemyRules(List<Furnace> furnaces, float minBand, float batchPoints, Rote rote,
        Events events, QiFire qiFire, Adjuncts adjuncts, Turns turns, Night night) {

    public static final ResourceKey<Registry<AlchemyRules>> REGISTRY = ResourceKey.createRegistryKey(
            Identifier.fromNamespaceAndPath("murimcraft", "alchemy_rules"));
    /** The single entry read from the registry: data/&lt;ns&gt;/murimcraft/alchemy_rules/default.json. */
    public static final ResourceKey<AlchemyRules> DEFAULT = ResourceKey.create(REGISTRY,
            Identifier.fromNamespaceAndPath("murimcraft", "default"));

    /** Tier row: how busy the furnace is. */
    public record Furnace(int sets, float bandNarrowPerSet, float driftPerSet) {
        static final Codec<Furnace> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 16).fieldOf("sets").forGetter(Furnace::sets),
                Codec.floatRange(0f, 20f).optionalFieldOf("band_narrow_per_set", 0f).forGetter(Furnace::bandNarrowPerSet),
                Codec.floatRange(1f, 3f).optionalFieldOf("drift_per_set", 1f).forGetter(Furnace::driftPerSet)
        ).apply(i, Furnace::new)));
    }

    /** Rote brewing: mastery threshold, grade bounds by player rank and the grade caps. */
    public record Rote(int brews, int minBest, int below, int maxGrade, int masterMaxGrade, int masterRank,
            int minRank, float points) {
        static final Codec<Rote> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 10).fieldOf("brews").forGetter(Rote::brews),
                Codec.intRange(0, 4).fieldOf("min_best").forGetter(Rote::minBest),
                Codec.intRange(0, 4).fieldOf("grades_below").forGetter(Rote::below),
                Codec.intRange(0, 3).fieldOf("max_grade").forGetter(Rote::maxGrade),
                Codec.intRange(0, 3).fieldOf("master_max_grade").forGetter(Rote::masterMaxGrade),
                Codec.intRange(0, 4).fieldOf("master_rank").forGetter(Rote::masterRank),
                // minimum player rank for rote brewing; 0 means no rank gate
                Codec.intRange(0, 4).optionalFieldOf("min_rank", 0).forGetter(Rote::minRank),
                Codec.floatRange(0f, 1f).fieldOf("points").forGetter(Rote::points)
        ).apply(i, Rote::new)));
    }

    /** Fire events: windows, effects and the bracket the essence event starts at. */
    public record Events(float condenseSeconds, float condensePurity,
            int essenceMinBracket, float essenceJump, float essenceSeconds, float essencePotency,
            float essenceCatch,
            float clashHeat, float clashSeconds, float clashPurity, float clashOverheat,
            float harmonyDrift, float yinFireScore) {
        static final Codec<Events> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(1f, 20f).fieldOf("condense_seconds").forGetter(Events::condenseSeconds),
                Codec.floatRange(0f, 30f).fieldOf("condense_purity").forGetter(Events::condensePurity),
                Codec.intRange(0, 5).fieldOf("essence_min_bracket").forGetter(Events::essenceMinBracket),
                Codec.floatRange(0f, 30f).fieldOf("essence_jump").forGetter(Events::essenceJump),
                Codec.floatRange(1f, 20f).fieldOf("essence_seconds").forGetter(Events::essenceSeconds),
                Codec.floatRange(1f, 2f).fieldOf("essence_potency").forGetter(Events::essencePotency),
                Codec.floatRange(0f, 1f).fieldOf("essence_catch").forGetter(Events::essenceCatch),
                Codec.floatRange(0f, 40f).fieldOf("clash_heat").forGetter(Events::clashHeat),
                Codec.floatRange(0.5f, 20f).fieldOf("clash_seconds").forGetter(Events::clashSeconds),
                Codec.floatRange(0f, 30f).fieldOf("clash_purity").forGetter(Events::clashPurity),
                Codec.floatRange(0f, 15f).fieldOf("clash_overheat").forGetter(Events::clashOverheat),
                Codec.floatRange(0.1f, 1f).fieldOf("harmony_drift").forGetter(Events::harmonyDrift),
                Codec.floatRange(0f, 0.5f).fieldOf("yin_fire_score").forGetter(Events::yinFireScore)
        ).apply(i, Events::new)));
    }

    /**
     * Overnight vigil tuning.
     * <ul>
     *   <li>{@code realm}/{@code familiarity}, {@code fire_energy}/{@code land_qi}: the brew's requirements;</li>
     *   <li>{@code roof}, {@code turn_seconds}, {@code min_score}: turn settings;</li>
     *   <li>bolts = {@code bolts} + {@code bolts_per} per brewed turn, capped at 9, with
     *       {@code bolt_heat} and {@code bolt_every};</li>
     *   <li>{@code fragrance}: the beast curve; {@code rootless_seconds}: rootless duration.</li>
     * </ul>
     */
    public record Night(int realm, int familiarity,
            float fireEnergy, float landQi,
            int roof, float turnSeconds, float minScore,
            int bolts, int boltsPer, float boltHeat, int boltEvery,
            int stay, int recheck, float pillar,
            Fragrance fragrance, int rootlessSeconds) {
        static final Codec<Night> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 9).fieldOf("realm").forGetter(Night::realm),
                Codec.intRange(0, 10).fieldOf("familiarity").forGetter(Night::familiarity),
                DataCodecs.NON_NEGATIVE.fieldOf("fire_energy").forGetter(Night::fireEnergy),
                DataCodecs.NON_NEGATIVE.fieldOf("land_qi").forGetter(Night::landQi),
                Codec.intRange(1, 32).fieldOf("roof").forGetter(Night::roof),
                Codec.floatRange(4f, 60f).fieldOf("turn_seconds").forGetter(Night::turnSeconds),
                DataCodecs.UNIT.fieldOf("min_score").forGetter(Night::minScore),
                Codec.intRange(1, 9).fieldOf("bolts").forGetter(Night::bolts),
                Codec.intRange(0, 4).fieldOf("bolts_per").forGetter(Night::boltsPer),
                Codec.floatRange(0f, 40f).fieldOf("bolt_heat").forGetter(Night::boltHeat),
                Codec.intRange(20, 400).fieldOf("bolt_every").forGetter(Night::boltEvery),
                Codec.intRange(4, 64).fieldOf("stay").forGetter(Night::stay),
                Codec.intRange(5, 1200).fieldOf("recheck").forGetter(Night::recheck),
                Codec.floatRange(32f, 1024f).fieldOf("pillar").forGetter(Night::pillar),
                Fragrance.CODEC.fieldOf("fragrance").forGetter(Night::fragrance),
                Codec.intRange(5, 600).fieldOf("rootless_seconds").forGetter(Night::rootlessSeconds)
        ).apply(i, Night::new)));

        /** Used when the rules file has no night section. */
        public static final Night DEFAULT = new Night(6, 10,
                80f, 100f,
                12, 12f, 0.75f,
                3, 2, 15f, 70,
                16, 100, 160f,
                Fragrance.DEFAULT, 45);

        /** Bolt count after {@code brewed} turns, capped at 9. */
        public int boltsFor(int brewed) { return Math.min(9, bolts + boltsPer * Math.max(0, brewed)); }
    }

    /**
     * The fragrance curve: from turn {@code from_turn}, a wave every {@code every} while fewer than
     * {@code alive} are around; a wave brings {@code per_wave} of {@code beasts} at {@code distance}
     * blocks, with realm shifted by {@code realm_offset}. By default the pool is the vanilla wolf.
     */
    public record Fragrance(int fromTurn, int every, int perWave, int alive, int distance, int realmOffset,
            List<Identifier> beasts) {
        static final Codec<Fragrance> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 9).fieldOf("from_turn").forGetter(Fragrance::fromTurn),
                Codec.intRange(5, 600).fieldOf("every").forGetter(Fragrance::every),
                Codec.intRange(0, 8).fieldOf("per_wave").forGetter(Fragrance::perWave),
                Codec.intRange(0, 24).fieldOf("alive").forGetter(Fragrance::alive),
                Codec.intRange(6, 48).fieldOf("distance").forGetter(Fragrance::distance),
                Codec.intRange(-3, 3).fieldOf("realm_offset").forGetter(Fragrance::realmOffset),
                Identifier.CODEC.listOf().fieldOf("beasts").forGetter(Fragrance::beasts)
        ).apply(i, Fragrance::new)));

        public static final Fragrance DEFAULT = new Fragrance(5, 25, 2, 6, 18, 0,
                List.of(Identifier.withDefaultNamespace("wolf")));

        /**
         * Defensive copy so the beast pool cannot change after construction.
         */
        public Fragrance { beasts = List.copyOf(beasts); }
    }

    /**
     * The multi-turn line: pill count, the yield per turn (must stay below the pill count), the
     * maximum number of turns, turn seconds and the minimum quality.
     */
    public record Turns(int pills, int yield, int maxTurns, float seconds, float minQuality) {

        /**
         * The extra check rejects yield at or above pills, so each turn leaves fewer pills than it
         * started with.
         */
        static final Codec<Turns> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(2, 9).fieldOf("pills").forGetter(Turns::pills),
                Codec.intRange(1, 8).fieldOf("yield").forGetter(Turns::yield),
                Codec.intRange(1, 8).fieldOf("max_turns").forGetter(Turns::maxTurns),
                Codec.floatRange(3f, 60f).fieldOf("seconds").forGetter(Turns::seconds),
                DataCodecs.UNIT.fieldOf("min_quality").forGetter(Turns::minQuality)
        ).apply(i, Turns::new)), t -> t.yield() >= t.pills()
                ? "nine turns must shrink the count (yield below pills)" : null);

        /** Used when the rules file has no turns section. */
        public static final Turns DEFAULT = new Turns(3, 2, 2, 12f, 0.60f);
    }

    /** Qi-fire: realm requirements and a cost curve that grows with each fire already used. */
    public record QiFire(int realm, int steadyRealm, float share, float growth, float steadySeconds) {
        static final Codec<QiFire> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 20).fieldOf("realm").forGetter(QiFire::realm),
                Codec.intRange(0, 20).fieldOf("steady_realm").forGetter(QiFire::steadyRealm),
                Codec.floatRange(0f, 0.5f).fieldOf("share").forGetter(QiFire::share),
                Codec.floatRange(1f, 10f).fieldOf("growth").forGetter(QiFire::growth),
                Codec.floatRange(0f, 60f).fieldOf("steady_seconds").forGetter(QiFire::steadySeconds)
        ).apply(i, QiFire::new)));

        /** Cost of the next fire after {@code n} already used: share × growth^n. */
        public float cost(int n) { return share * (float) Math.pow(growth, Math.max(0, n)); }
    }

    /**
     * Furnace adjuncts and grade preview: slot counts by furnace tier and by rank, kept count by
     * grade, a scale per bracket, and the adjunct window within one phase.
     */
    public record Adjuncts(List<Integer> furnaceSlots, List<Integer> rankSlots, List<Integer> keptByGrade,
            List<Float> bracketScale, int windowPhase, float windowFrom, float windowTo,
            float missedImpurity, int naturePoints,
            /** minimum rank at which the grade preview is shown */
            int previewRank) {

        /**
         * The list sizes are fixed (3 furnace tiers, 5 ranks, 5 grades, 6 brackets), which is what
         * lets the lookup methods below clamp and index without checking bounds.
         */
        static final Codec<Adjuncts> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 3).listOf(3, 3).fieldOf("furnace_slots").forGetter(Adjuncts::furnaceSlots),
                Codec.intRange(0, 3).listOf(5, 5).fieldOf("rank_slots").forGetter(Adjuncts::rankSlots),
                Codec.intRange(0, 3).listOf(5, 5).fieldOf("kept_by_grade").forGetter(Adjuncts::keptByGrade),
                Codec.floatRange(0.5f, 4f).listOf(6, 6).fieldOf("bracket_scale").forGetter(Adjuncts::bracketScale),
                Codec.intRange(0, 8).fieldOf("window_phase").forGetter(Adjuncts::windowPhase),
                Codec.floatRange(0f, 1f).fieldOf("window_from").forGetter(Adjuncts::windowFrom),
                Codec.floatRange(0f, 1f).fieldOf("window_to").forGetter(Adjuncts::windowTo),
                Codec.floatRange(0f, 30f).fieldOf("missed_impurity").forGetter(Adjuncts::missedImpurity),
                Codec.intRange(0, 100).fieldOf("nature_points").forGetter(Adjuncts::naturePoints),
                Codec.intRange(0, 4).fieldOf("preview_rank").forGetter(Adjuncts::previewRank)
        ).apply(i, Adjuncts::new)), a -> a.windowFrom() >= a.windowTo()
                ? "adjunct window_from must be below window_to" : null);

        /**
         * Copies the lists so the fixed sizes checked by the codec stay fixed after construction.
         */
        public Adjuncts {
            furnaceSlots = List.copyOf(furnaceSlots);
            rankSlots = List.copyOf(rankSlots);
            keptByGrade = List.copyOf(keptByGrade);
            bracketScale = List.copyOf(bracketScale);
        }

        /** Usable adjunct slots: the lower of the tier's and the rank's slot count. */
        public int slots(int tier, int rank) {
            // Tiers are 1-based and clamped to 1..3 for the three-entry furnace list; ranks are
            // 0-based and clamped to 0..4 for the five-entry rank list, so out-of-range input
            // never indexes outside either list.
            return Math.min(furnaceSlots.get(Math.clamp(tier, 1, 3) - 1),
                    rankSlots.get(Math.clamp(rank, 0, 4)));
        }

        /** Kept count for a grade; 0 for a negative grade. */
        public int kept(int grade) {
            // Grades above 4 reuse the last entry of the five-entry list.
            return grade < 0 ? 0 : keptByGrade.get(Math.min(grade, 4));
        }

        /** Scale for a bracket, clamped to 0..5. */
        public float scale(int bracket) {
            return bracketScale.get(Math.clamp(bracket, 0, 5));
        }

        /** The adjunct window: {phase index, from, to}, in seconds of that phase. */
        public float[] window(java.util.List<FurnaceBrew.Phase> phases) {
            // Clamps the configured phase index into the recipe's phase list; with an empty list
            // it ends up at 0 and the window collapses to {0, 0, 0}.
            int phase = Math.max(0, Math.min(windowPhase, phases.size() - 1));
            // The window is stored as fractions of the phase duration. Example: a 20-second phase
            // with from 0.25 and to 0.75 gives seconds 5 to 15.
            float s = phases.isEmpty() ? 0f : phases.get(phase).seconds();
            return new float[] { phase, s * windowFrom, s * windowTo };
        }

        /** Whether this moment of the batch lies inside the adjunct window. */
        public boolean inWindow(java.util.List<FurnaceBrew.Phase> phases, int phase, float elapsed) {
            float[] w = window(phases);
            // The phase index travels through the float array and is cast back to int; both bounds
            // are inclusive.
            return phase == (int) w[0] && elapsed >= w[1] && elapsed <= w[2];
        }

        /** Whether the grade preview is shown at this rank. */
        public boolean preview(int rank) { return rank >= previewRank; }
    }

    public static final Codec<AlchemyRules> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Furnace.CODEC.listOf().fieldOf("furnaces").forGetter(AlchemyRules::furnaces),
            Codec.floatRange(1f, 50f).fieldOf("min_band").forGetter(AlchemyRules::minBand),
            Codec.floatRange(0f, 4f).fieldOf("batch_points_per_set").forGetter(AlchemyRules::batchPoints),
            Rote.CODEC.fieldOf("rote").forGetter(AlchemyRules::rote),
            Events.CODEC.fieldOf("events").forGetter(AlchemyRules::events),
            QiFire.CODEC.fieldOf("qi_fire").forGetter(AlchemyRules::qiFire),
            Adjuncts.CODEC.fieldOf("adjuncts").forGetter(AlchemyRules::adjuncts),
            Turns.CODEC.optionalFieldOf("turns", Turns.DEFAULT).forGetter(AlchemyRules::turns),
            Night.CODEC.optionalFieldOf("night", Night.DEFAULT).forGetter(AlchemyRules::night)
    ).apply(i, AlchemyRules::new)), AlchemyRules::problem);

    /**
     * Copies the furnace list so the size checked in problem() stays valid.
     */
    public AlchemyRules { furnaces = List.copyOf(furnaces); }

    /** The file needs a row per tier, and the rote master cap must not sit below the ordinary cap. */
    static String problem(AlchemyRules r) {
        // furnace(tier) clamps to the list size, but slots() and the shipped tiers assume three
        // rows, so fewer than three is rejected at load time.
        if (r.furnaces.size() < 3) return "alchemy_rules needs a row per furnace tier (clay, bronze, Purple-Gold)";
        // roteGrade picks the master cap at or above master_rank; requiring it to be at least the
        // ordinary cap keeps a higher rank from lowering the rote grade.
        if (r.rote.maxGrade > r.rote.masterMaxGrade) return "the rote master cap must not be below the ordinary cap";
        return null;
    }

    /**
     * Resolved from the reloadable registry, falling back to the shipped file parsed once at class
     * init when there is no provider or no entry.
     */
    public static AlchemyRules of(HolderLookup.Provider registries) {
        // With no provider, such as before registries exist, the parsed shipped file is used.
        if (registries == null) return SHIPPED;
        // A datapack entry under the default key replaces the shipped values; if it is missing,
        // the shipped values are used.
        return registries.lookup(REGISTRY)
                .flatMap(l -> l.get(DEFAULT))
                .map(h -> h.value())
                .orElse(SHIPPED);
    }

    /**
     * Tiers are 1-based; anything outside 1..size is clamped to the nearest row rather than
     * failing.
     */
    public Furnace furnace(int tier) { return furnaces.get(Math.clamp(tier, 1, furnaces.size()) - 1); }

    /** Set count for a tier. */
    public int sets(int tier) { return furnace(tier).sets(); }

    /**
     * The phases for a tier's set count: each extra set narrows every band around its centre, down
     * to {@code min_band} (or the original width if smaller). Durations are kept.
     */
    public List<FurnaceBrew.Phase> narrow(List<FurnaceBrew.Phase> phases, int tier, int sets) {
        // Each set past the first removes this much width; a single set (or sets of 0 or less)
        // leaves the phases untouched, which the early return below hands back as the same list.
        float cut = furnace(tier).bandNarrowPerSet() * Math.max(0, sets - 1);
        if (cut <= 0f) return phases;
        List<FurnaceBrew.Phase> out = new ArrayList<>(phases.size());
        for (FurnaceBrew.Phase p : phases) {
            float width = p.hi() - p.lo();
            // The new width never drops under min_band, but a band already narrower than min_band
            // keeps its own width instead of being widened. Example: width 30, cut 24, min_band 10
            // gives max(min(30, 10), 6) = 10.
            float next = Math.max(Math.min(width, minBand), width - cut);
            // Half the removed width comes off each side so the band keeps its centre. Example: lo
            // 40, hi 70, next 10 gives lo 50 and hi 60.
            float lo = p.lo() + (width - next) / 2f;
            out.add(new FurnaceBrew.Phase(lo, lo + next, p.seconds()));
        }
        return out;
    }

    /** Needle tempo multiplier for a tier's set count, compounded per extra set. */
    public float drift(int tier, int sets) {
        // The tempo compounds per extra set. Example: drift_per_set 1.2 with 3 sets gives 1.2^2 =
        // 1.44; the codec floor of 1 means the tempo never slows below the one-set rate.
        return (float) Math.pow(furnace(tier).driftPerSet(), Math.max(0, sets - 1));
    }

    /** Batch points for a set count: 1 + per_set × (sets - 1). */
    public float points(int sets) { return 1f + batchPoints * Math.max(0, sets - 1); }

    /** Whether the brew count, best grade and rank reach the rote threshold. */
    public boolean roteReady(int brews, int best, int rank) {
        return brews >= rote.brews && best >= rote.minBest && rank >= rote.minRank;
    }

    /**
     * Rote grade: the best grade minus {@code grades_below}, capped by the rank's cap and the
     * furnace's cap, never below 0.
     */
    public int roteGrade(int best, int rank, int furnaceCap) {
        // The rank picks the cap; the result is then capped again by the furnace and floored at 0.
        // Example: best 3, grades_below 1, cap 3, furnaceCap 1 gives 1.
        int cap = rank >= rote.masterRank ? rote.masterMaxGrade : rote.maxGrade;
        return Math.max(0, Math.min(Math.min(best - rote.below, cap), furnaceCap));
    }

    /** Shipped values: loaded from the bundled default.json. */
    public static final AlchemyRules SHIPPED = loadShipped();

    private static AlchemyRules loadShipped() {
        String path = "/data/murimcraft/murimcraft/alchemy_rules/default.json";
        try (var in = AlchemyRules.class.getResourceAsStream(path)) {
            // A jar without the bundled file fails class initialisation here, because nothing else
            // could supply the fallback.
            if (in == null) throw new IllegalStateException("missing " + path);
            var json = com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            // getOrThrow turns any codec or range error in the bundled file into a load failure
            // instead of partial defaults.
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
