/*
 * Holds one faction's vassalage tunables, decoded from a JSON section with defaults for every
 * missing value. Eighteen components are too many for a single codec group, so parse runs two
 * codecs over the same object: CODEC_A reads the scalars and holding power, and Lists reads the
 * rates and candidates. It then merges the results with with(). The compact constructor copies the
 * maps and lists, and puts DEFAULT_RATES in place of an empty rates map. of() parses a faction's
 * section once and caches the result, falling back to NONE when the faction has no such section.
 * Invalid JSON throws IllegalStateException.
 */
package com.syrobex.murimcraft.realm.vassal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.realm.HoldingTier;
import com.syrobex.murimcraft.realm.RealmRules;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.StringRepresentable;

/**
 * Vassalage, as driven by the {@code vassals} section of realm_rules. A faction
 * without such a section gets {@link #NONE}, the defaults.
 */
public record VassalRules(
        // ── reach & claims ──
        int reach,
        int startLoyalty,
        int rebelBelow,
        int submitAt,
        int suppressedLoyalty,

        // ── daily loyalty rate ──
        double aweRatio,
        int aweGain,
        double weakRatio,
        int weakLoss,
        int unpaidLoss,
        int warLoss,

        // ── suppression & raids ──
        int suppressRadius,
        double suppressRatio,
        int raidLoyalty,
        int raidTaels,

        Map<HoldingTier, Integer> holdingPower,
        Map<Rate, RateRule> rates,
        List<Candidate> candidates) {

    /**
     * How hard a vassal is taxed. Each rate's rule scales the vassal's base
     * tribute and shifts its daily loyalty.
     */
    public enum Rate implements StringRepresentable {
        /**
         * The order here is also the order of values(), which the codec uses.
         */
        LIGHT, NORMAL, HEAVY;

        /**
         * Reads and writes the lower-case names from getSerializedName, such as "heavy".
         */
        public static final Codec<Rate> CODEC = StringRepresentable.fromEnum(Rate::values);

        /**
         * Locale.ROOT keeps the lower-casing the same whatever the server's default locale is.
         */
        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * tribute multiplies a vassal's base tribute, from 0.0 to 10.0. loyalty is added to its
     * loyalty each day, from -100 to 100.
     */
    public record RateRule(double tribute, int loyalty) {
        /**
         * Both fields are required, so a rate entry that leaves one out fails the whole parse.
         */
        static final Codec<RateRule> CODEC = RecordCodecBuilder.create(ri -> ri.group(
                Codec.doubleRange(0.0, 10.0).fieldOf("tribute").forGetter(RateRule::tribute),
                Codec.intRange(-100, 100).fieldOf("loyalty").forGetter(RateRule::loyalty)
        ).apply(ri, RateRule::new));
    }

    /**
     * A set that may be taken in as a vassal, as listed in the rules.
     */
    public record Candidate(String set, String sect, String name, int strength, int tribute) {
        /**
         * All five fields are required, and strength must be at least 1. A listed set with
         * strength 0 fails the parse.
         */
        static final Codec<Candidate> CODEC = RecordCodecBuilder.create(ci -> ci.group(
                Codec.STRING.fieldOf("set").forGetter(Candidate::set),
                Codec.STRING.fieldOf("sect").forGetter(Candidate::sect),
                Codec.STRING.fieldOf("name").forGetter(Candidate::name),
                Codec.intRange(1, 1_000_000).fieldOf("strength").forGetter(Candidate::strength),
                Codec.intRange(0, 1_000_000).fieldOf("tribute").forGetter(Candidate::tribute)
        ).apply(ci, Candidate::new));
    }


    // 18 fields exceed the codec builder's 16-field limit, so the scalars and
    // holding power parse here and the rates and candidates through Lists.
    private static final Codec<VassalRules> CODEC_A = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, 30_000).optionalFieldOf("reach", 1024).forGetter(VassalRules::reach),
            Codec.intRange(0, 100).optionalFieldOf("start_loyalty", 60).forGetter(VassalRules::startLoyalty),
            Codec.intRange(0, 100).optionalFieldOf("rebel_below", 25).forGetter(VassalRules::rebelBelow),
            Codec.intRange(0, 100).optionalFieldOf("submit_at", 50).forGetter(VassalRules::submitAt),
            Codec.intRange(0, 100).optionalFieldOf("suppressed_loyalty", 45)
                    .forGetter(VassalRules::suppressedLoyalty),
            Codec.doubleRange(0.0, 1000.0).optionalFieldOf("awe_ratio", 3.0)
                    .forGetter(VassalRules::aweRatio),
            Codec.intRange(0, 100).optionalFieldOf("awe_gain", 2).forGetter(VassalRules::aweGain),
            Codec.doubleRange(0.0, 1000.0).optionalFieldOf("weak_ratio", 1.5)
                    .forGetter(VassalRules::weakRatio),
            Codec.intRange(0, 100).optionalFieldOf("weak_loss", 4).forGetter(VassalRules::weakLoss),
            Codec.intRange(0, 100).optionalFieldOf("unpaid_loss", 5).forGetter(VassalRules::unpaidLoss),
            Codec.intRange(0, 100).optionalFieldOf("war_loss", 8).forGetter(VassalRules::warLoss),
            Codec.intRange(0, 30_000).optionalFieldOf("suppress_radius", 160)
                    .forGetter(VassalRules::suppressRadius),
            Codec.doubleRange(0.0, 1000.0).optionalFieldOf("suppress_ratio", 1.0)
                    .forGetter(VassalRules::suppressRatio),
            Codec.intRange(0, 100).optionalFieldOf("raid_loyalty", 3).forGetter(VassalRules::raidLoyalty),
            Codec.intRange(0, 1_000_000).optionalFieldOf("raid_taels", 20)
                    .forGetter(VassalRules::raidTaels),
            Codec.unboundedMap(HoldingTier.CODEC, Codec.intRange(0, 1_000_000))
                    .optionalFieldOf("holding_power", Map.of()).forGetter(VassalRules::holdingPower)
    ).apply(i, VassalRules::create));

    /**
     * Reads from the same JSON object as CODEC_A. A rates key that is not a Rate name makes the
     * parse fail.
     */
    private record Lists(Map<Rate, RateRule> rates, List<Candidate> candidates) {
        static final Codec<Lists> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Rate.CODEC, RateRule.CODEC)
                        .optionalFieldOf("rates", Map.of()).forGetter(Lists::rates),
                Candidate.CODEC.listOf().optionalFieldOf("candidates", List.of())
                        .forGetter(Lists::candidates)
        ).apply(i, Lists::new));
    }

    // An empty rates map means "unset": a file that names no rates gets the
    // defaults below rather than rates that charge nothing.
    static final Map<Rate, RateRule> DEFAULT_RATES = Map.of(
            Rate.LIGHT, new RateRule(0.5, 1),
            Rate.NORMAL, new RateRule(1.0, 0),
            Rate.HEAVY, new RateRule(2.0, -3)
    );

    /**
     * Parsing an empty object yields every default: reach 1024, start loyalty 60, rebel below 25,
     * submit at 50, no holding power, DEFAULT_RATES and no candidates. It must stay below CODEC_A
     * and DEFAULT_RATES, because static fields start in declaration order and those would still be
     * null here.
     */
    public static final VassalRules NONE = parse(new JsonObject());

    /**
     * Fills the rates and candidates with empties. The compact constructor turns the empty rates
     * into DEFAULT_RATES, and parse then replaces both through with().
     */
    private static VassalRules create(Integer reach, Integer startLoyalty, Integer rebelBelow,
            Integer submitAt, Integer suppressedLoyalty, Double aweRatio, Integer aweGain,
            Double weakRatio, Integer weakLoss, Integer unpaidLoss, Integer warLoss,
            Integer suppressRadius, Double suppressRatio, Integer raidLoyalty,
            Integer raidTaels, Map holdingPower) {
        return new VassalRules(reach, startLoyalty, rebelBelow, submitAt, suppressedLoyalty,
                aweRatio, aweGain, weakRatio, weakLoss, unpaidLoss, warLoss, suppressRadius,
                suppressRatio, raidLoyalty, raidTaels, holdingPower, Map.of(), List.of());
    }

    /**
     * Holds one entry per faction name. After a faction's first lookup, later calls reuse that
     * result.
     */
    private static final Map<String, VassalRules> CACHE = new ConcurrentHashMap<>();

    /**
     * Map.copyOf and List.copyOf make immutable copies and reject null entries. A rates map naming
     * only HEAVY is kept as-is, and rate() supplies the missing ones.
     */
    public VassalRules {
        holdingPower = Map.copyOf(holdingPower);
        rates = rates.isEmpty() ? DEFAULT_RATES : Map.copyOf(rates);
        candidates = List.copyOf(candidates);
    }

    /**
     * For example, {"reach": 500} gives reach 500 with every other value at its default. A value
     * outside its range, such as start_loyalty 150, throws with the codec's message after the
     * prefix.
     */
    public static VassalRules parse(JsonElement json) {
        VassalRules base = CODEC_A.parse(JsonOps.INSTANCE, json)
                .getOrThrow(m -> new IllegalStateException("realm_rules vassals: " + m));
        Lists lists = Lists.CODEC.parse(JsonOps.INSTANCE, json)
                .getOrThrow(m -> new IllegalStateException("realm_rules vassals: " + m));
        return base.with(lists.rates(), lists.candidates());
    }

    /**
     * A faction with no vassals section gets NONE itself, not a fresh copy.
     */
    public static VassalRules of(String faction) {
        return CACHE.computeIfAbsent(faction, f -> RealmRules.section(f, "vassals")
                .map(VassalRules::parse)
                .orElse(NONE));
    }

    /**
     * Copies every scalar and holding power. The new rates and candidates pass through the compact
     * constructor, so an empty rates map becomes DEFAULT_RATES.
     */
    public VassalRules with(Map<Rate, RateRule> rates, List<Candidate> candidates) {
        return new VassalRules(reach, startLoyalty, rebelBelow, submitAt, suppressedLoyalty,
                aweRatio, aweGain, weakRatio, weakLoss, unpaidLoss, warLoss, suppressRadius,
                suppressRatio, raidLoyalty, raidTaels, holdingPower, rates, candidates);
    }

    /**
     * Falls back one rate at a time. With only HEAVY configured, rate(LIGHT) still returns tribute
     * 0.5 and loyalty +1.
     */
    public RateRule rate(Rate rate) { return rates.getOrDefault(rate, DEFAULT_RATES.get(rate)); }

    /**
     * A tier not listed in holding_power adds nothing to a realm's power.
     */
    public int power(HoldingTier tier) { return holdingPower.getOrDefault(tier, 0); }

    /** The candidate with the given set, if these rules list one. */
    public Optional<Candidate> candidate(String set) {
        // Searches in file order, so the first candidate with that set wins if two share it.
        for (Candidate c : candidates) if (c.set().equals(set)) return Optional.of(c);
        return Optional.empty();
    }
}
