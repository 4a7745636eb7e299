/*
 * Loads a faction's AI tuning from a JSON resource on the classpath, deep-merges a named
 * difficulty preset over the base values, and decodes the result into an immutable record whose
 * codec holds every field default. A lookup flows of → file → resolve → merge → CODEC. A missing
 * or badly named file yields DEFAULT without any preset applied. Each call to of, difficulties or
 * section re-reads and re-parses the resource; nothing is cached here. Five fields are decoded
 * through the nested Defend map codec and flattened back into the record, and the with-methods
 * build copies that change a single field.
 */
package com.syrobex.murimcraft.realm.ai;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * AI rules per faction. Each {@code realm_ai/<faction>.json} carries the defaults
 * plus named {@code difficulties} presets that are deep-merged onto the defaults.
 * Field defaults are expressed once, in {@link #CODEC}.
 */
public record RealmAiRules(
        boolean enabled,
        String difficulty,
        int graceDays,
        int strategicEveryDays,
        int operationalEveryMinutes,
        int maxOffensiveWars,
        double attackRatio,
        long reserveTaels,
        int maxTargetsScored,
        double noise,
        int cooldownDays,
        boolean requireDefenderOnline,
        int retreatMorale,
        int resumeMorale,
        int threatCells,
        Peace peace,
        Weights weights,
        int farmBelowFoodDays,
        int absentDays,
        int playerOrderGraceMinutes) {
    /** Default for {@code absent_days}. */
    public static final int ABSENT_DAYS = 3;

    /** Default minutes after a player-given order during which the AI will not overrule it. */
    public static final int ORDER_GRACE_MINUTES = 10;

    /** Default for {@code farm_below_food_days}. */
    public static final int FARM_BELOW_FOOD_DAYS = 5;

    /** Fields grouped into one map codec so that the main codec stays within
     *  RecordCodecBuilder's field limit. */
    private record Defend(int threatCells, Peace peace, int farmBelowFoodDays, int absentDays,
            int playerOrderGraceMinutes) {}

    /**
     * A MapCodec, so its keys are read from the same top-level JSON object as the other fields
     * rather than from a nested key. threat_cells sits at the root, while peace is still a nested
     * object decoded by Peace.CODEC.
     */
    private static final MapCodec<Defend> DEFEND = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(0, 100).optionalFieldOf("threat_cells", 3).forGetter(Defend::threatCells),
            Peace.CODEC.optionalFieldOf("peace", Peace.DEFAULT).forGetter(Defend::peace),
            Codec.intRange(0, 1000).optionalFieldOf("farm_below_food_days", FARM_BELOW_FOOD_DAYS)
                    .forGetter(Defend::farmBelowFoodDays),
            Codec.intRange(0, 10000).optionalFieldOf("absent_days", ABSENT_DAYS)
                    .forGetter(Defend::absentDays),
            Codec.intRange(0, 100000).optionalFieldOf("player_order_grace_minutes", ORDER_GRACE_MINUTES)
                    .forGetter(Defend::playerOrderGraceMinutes)).apply(i, Defend::new));

    /**
     * Out-of-range values make decoding fail rather than being clamped. For example,
     * max_offensive_wars of 9 or retreat_morale of 101 throws from getOrThrow in resolve.
     * reserve_taels is the only unbounded number here. On encode, the DEFEND getter rebuilds a
     * Defend from the record's five components. On decode, the lambda unpacks d into the canonical
     * constructor, whose order places weights before the last three Defend fields.
     */
    public static final Codec<RealmAiRules> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("enabled", true).forGetter(RealmAiRules::enabled),
            Codec.STRING.optionalFieldOf("difficulty", "normal").forGetter(RealmAiRules::difficulty),
            Codec.intRange(0, 10000).optionalFieldOf("grace_days", 3).forGetter(RealmAiRules::graceDays),
            Codec.intRange(1, 1000).optionalFieldOf("strategic_every_days", 2)
                    .forGetter(RealmAiRules::strategicEveryDays),
            Codec.intRange(1, 1000).optionalFieldOf("operational_every_minutes", 2)
                    .forGetter(RealmAiRules::operationalEveryMinutes),
            Codec.intRange(0, 8).optionalFieldOf("max_offensive_wars", 1)
                    .forGetter(RealmAiRules::maxOffensiveWars),
            Codec.doubleRange(0, 1000).optionalFieldOf("attack_ratio", 1.3)
                    .forGetter(RealmAiRules::attackRatio),
            Codec.LONG.optionalFieldOf("reserve_taels", 2000L).forGetter(RealmAiRules::reserveTaels),
            Codec.intRange(1, 100000).optionalFieldOf("max_targets_scored", 200)
                    .forGetter(RealmAiRules::maxTargetsScored),
            Codec.doubleRange(0, 10).optionalFieldOf("noise", 0.15).forGetter(RealmAiRules::noise),
            Codec.intRange(0, 10000).optionalFieldOf("cooldown_days", 3)
                    .forGetter(RealmAiRules::cooldownDays),
            Codec.BOOL.optionalFieldOf("require_defender_online", false)
                    .forGetter(RealmAiRules::requireDefenderOnline),
            Codec.intRange(0, 100).optionalFieldOf("retreat_morale", 35)
                    .forGetter(RealmAiRules::retreatMorale),
            Codec.intRange(0, 100).optionalFieldOf("resume_morale", 60)
                    .forGetter(RealmAiRules::resumeMorale),
            DEFEND.forGetter(r -> new Defend(r.threatCells, r.peace, r.farmBelowFoodDays,
                    r.absentDays, r.playerOrderGraceMinutes)),
            Weights.CODEC.optionalFieldOf("weights", Weights.DEFAULT).forGetter(RealmAiRules::weights))
            .apply(i, (enabled, difficulty, graceDays, strategicDays, opMinutes, maxWars, attackRatio,
                    reserve, maxTargets, noise, cooldown, needOnline, retreatMorale, resumeMorale,
                    d, weights) -> new RealmAiRules(enabled, difficulty, graceDays, strategicDays,
                    opMinutes, maxWars, attackRatio, reserve, maxTargets, noise, cooldown, needOnline,
                    retreatMorale, resumeMorale, d.threatCells(), d.peace(), weights,
                    d.farmBelowFoodDays(), d.absentDays(), d.playerOrderGraceMinutes())));

    /**
     * Absolute classpath prefix. file appends the sanitised faction path and ".json" to it.
     */
    private static final String DIR = "/data/murimcraft/murimcraft/realm_ai/";

    /** Pure-default rules, used when a faction file is absent. */
    public static final RealmAiRules DEFAULT = CODEC.parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow();

    /** Tuning weights, configurable per faction and difficulty. */
    public record Weights(double value, double distance, double strength, double isolated,
            double upkeep, double inward) {
        /**
         * Also serves as each field's fallback inside CODEC, so a partial weights object keeps the
         * default for every key it leaves out.
         */
        static final Weights DEFAULT = new Weights(1.0, 0.6, 0.8, 0.4, 0.2, 0.0);

        /**
         * No range checks are made, so negative or very large weights decode as given.
         */
        static final Codec<Weights> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.optionalFieldOf("value", DEFAULT.value).forGetter(Weights::value),
                Codec.DOUBLE.optionalFieldOf("distance", DEFAULT.distance).forGetter(Weights::distance),
                Codec.DOUBLE.optionalFieldOf("strength", DEFAULT.strength).forGetter(Weights::strength),
                Codec.DOUBLE.optionalFieldOf("isolated", DEFAULT.isolated).forGetter(Weights::isolated),
                Codec.DOUBLE.optionalFieldOf("upkeep", DEFAULT.upkeep).forGetter(Weights::upkeep),
                Codec.DOUBLE.optionalFieldOf("inward", DEFAULT.inward).forGetter(Weights::inward))
                .apply(i, Weights::new));
    }

    /**
     * accept_white_below is the only field here that may be negative, down to -1000. The other
     * fields start at 0 or 1.
     */
    public record Peace(
            int losingScore,
            int exhaustion,
            int acceptWhiteBelow,
            int offerMinutes,
            int offerEveryMinutes) {
        /**
         * Used as the fallback for each field in CODEC and for the whole peace object in DEFEND,
         * so an absent peace object and an empty one decode to equal values.
         */
        static final Peace DEFAULT = new Peace(15, 60, 5, 30, 60);

        /**
         * offer_minutes and offer_every_minutes have a minimum of 1, so a zero there fails to
         * decode.
         */
        static final Codec<Peace> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 1000).optionalFieldOf("losing_score", DEFAULT.losingScore)
                        .forGetter(Peace::losingScore),
                Codec.intRange(0, 1000).optionalFieldOf("exhaustion", DEFAULT.exhaustion)
                        .forGetter(Peace::exhaustion),
                Codec.intRange(-1000, 1000).optionalFieldOf("accept_white_below", DEFAULT.acceptWhiteBelow)
                        .forGetter(Peace::acceptWhiteBelow),
                Codec.intRange(1, 100000).optionalFieldOf("offer_minutes", DEFAULT.offerMinutes)
                        .forGetter(Peace::offerMinutes),
                Codec.intRange(1, 100000).optionalFieldOf("offer_every_minutes", DEFAULT.offerEveryMinutes)
                        .forGetter(Peace::offerEveryMinutes))
                .apply(i, Peace::new));
    }

    /** Uses the defaults for {@code absentDays} and {@code playerOrderGraceMinutes}. */
    public RealmAiRules(
            boolean enabled,
            String difficulty,
            int graceDays,
            int strategicEveryDays,
            int operationalEveryMinutes,
            int maxOffensiveWars,
            double attackRatio,
            long reserveTaels,
            int maxTargetsScored,
            double noise,
            int cooldownDays,
            boolean requireDefenderOnline,
            int retreatMorale,
            int resumeMorale,
            int threatCells,
            Peace peace,
            Weights weights,
            int farmBelowFoodDays) {
        // Fills in ABSENT_DAYS and ORDER_GRACE_MINUTES, the same values DEFEND uses, so a record
        // built here equals one decoded with absent_days and player_order_grace_minutes missing.
        this(enabled, difficulty, graceDays, strategicEveryDays, operationalEveryMinutes,
                maxOffensiveWars, attackRatio, reserveTaels, maxTargetsScored, noise,
                cooldownDays, requireDefenderOnline, retreatMorale, resumeMorale, threatCells,
                peace, weights, farmBelowFoodDays, ABSENT_DAYS, ORDER_GRACE_MINUTES);
    }

    /** Uses the default for {@code farmBelowFoodDays}. */
    public RealmAiRules(
            boolean enabled,
            String difficulty,
            int graceDays,
            int strategicEveryDays,
            int operationalEveryMinutes,
            int maxOffensiveWars,
            double attackRatio,
            long reserveTaels,
            int maxTargetsScored,
            double noise,
            int cooldownDays,
            boolean requireDefenderOnline,
            int retreatMorale,
            int resumeMorale,
            int threatCells,
            Peace peace,
            Weights weights) {
        // Chains to the 18-argument constructor with FARM_BELOW_FOOD_DAYS, which then adds the
        // remaining two defaults.
        this(enabled, difficulty, graceDays, strategicEveryDays, operationalEveryMinutes,
                maxOffensiveWars, attackRatio, reserveTaels, maxTargetsScored, noise,
                cooldownDays, requireDefenderOnline, retreatMorale, resumeMorale, threatCells,
                peace, weights, FARM_BELOW_FOOD_DAYS);
    }

    /** Rules for a faction at its default difficulty. */
    public static RealmAiRules of(String factionKey) {
        // A null difficulty lets resolve choose the file's own difficulty key, or "normal".
        return of(factionKey, null);
    }

    /** Rules for a faction at a given difficulty (null = the file's own default). */
    public static RealmAiRules of(String factionKey, String difficulty) {
        // Re-reads and re-parses the resource on every call. Malformed JSON or a failed decode
        // throws rather than returning DEFAULT.
        JsonObject root = file(factionKey);
        return root == null ? DEFAULT : resolve(root, difficulty);
    }

    /** Named difficulty presets defined for a faction, sorted. */
    public static java.util.Set<String> difficulties(String factionKey) {
        // Returns a new TreeSet, so names come out in natural string order and the caller may
        // change the set freely.
        JsonObject root = file(factionKey);
        java.util.Set<String> names = new java.util.TreeSet<>();
        // A missing file, or a difficulties value that is not a JSON object, gives an empty set.
        if (root != null && root.get("difficulties") instanceof JsonObject d) {
            names.addAll(d.keySet());
        }
        return names;
    }

    /** A named top-level section of the faction's rules file, empty when the file
     *  or the section is absent. */
    static java.util.Optional<JsonElement> section(String factionKey, String key) {
        JsonObject root = file(factionKey);
        // The raw element is returned without decoding. A key whose value is JSON null yields a
        // present JsonNull, not an empty Optional.
        return root == null ? java.util.Optional.empty() : java.util.Optional.ofNullable(root.get(key));
    }

    private static JsonObject file(String factionKey) {
        // Drops everything up to and including the first colon, so "ns:name" becomes "name". A key
        // with no colon is used whole, since indexOf then returns -1 and substring starts at 0.
        String path = factionKey.substring(factionKey.indexOf(':') + 1);
        // Only lowercase letters, digits and underscores pass, which keeps slashes and dots out of
        // the resource path. An empty name or one with capitals gets null and is treated like a
        // missing file.
        if (!path.matches("[a-z0-9_]+")) {
            return null;
        }
        // Looks up the resource through this class, so only files on its classpath are found.
        // try-with-resources closes the stream even if parsing throws.
        try (InputStream in = RealmAiRules.class.getResourceAsStream(DIR + path + ".json")) {
            // getResourceAsStream returns null when there is no such resource, and that case
            // counts as no file rather than an error.
            if (in == null) {
                return null;
            }
            // Malformed JSON throws from the parser, and a top-level value that is not an object
            // makes getAsJsonObject throw IllegalStateException. Neither is caught here.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            // Wraps read failures as unchecked, so callers such as of and section declare no
            // checked exceptions.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Resolve a difficulty preset onto the defaults (deep merge; preset values
     * win) and parse the result. A null or blank difficulty means the file's own
     * "difficulty", or "normal" if the file has none.
     */
    public static RealmAiRules resolve(JsonObject root, String difficulty) {
        // Example: with a null argument and root {"difficulty":"hard"}, name is "hard". With a
        // blank argument and no difficulty key, or a non-primitive one, name is "normal".
        String name = difficulty != null && !difficulty.isBlank() ? difficulty
                : root.get("difficulty") instanceof JsonPrimitive p ? p.getAsString() : "normal";
        // Works on a deep copy so the caller's root stays unchanged by the removal, merge and
        // addProperty below.
        JsonObject merged = root.deepCopy();
        // Removed only from the copy. The preset lookup below still reads from root, and the
        // presets never reach the codec.
        merged.remove("difficulties");
        // An unknown preset name, or a preset that is not an object, is skipped without error, and
        // the base values are decoded unchanged.
        if (root.get("difficulties") instanceof JsonObject presets
                && presets.get(name) instanceof JsonObject preset) {
            merge(merged, preset);
        }
        // The chosen name is written back, so the record's difficulty shows what was requested
        // even when no matching preset existed.
        merged.addProperty("difficulty", name);
        // A wrong type or range violation from either the base or the preset throws here.
        return CODEC.parse(JsonOps.INSTANCE, merged).getOrThrow();
    }

    /**
     * Merges objects that exist on both sides key by key; for any other value the preset's copy
     * replaces the base's. Example: base weights {"value":1,"distance":0.6} merged with
     * {"distance":0.9} gives {"value":1,"distance":0.9}. Arrays are replaced whole, never joined.
     */
    private static void merge(JsonObject into, JsonObject over) {
        for (Map.Entry<String, JsonElement> e : over.entrySet()) {
            // Changes base in place. base lives inside the copy made by resolve, not inside root.
            if (e.getValue() instanceof JsonObject o && into.get(e.getKey()) instanceof JsonObject base) {
                merge(base, o);
            } else {
                // The preset value is deep-copied so that later merges into it cannot reach the
                // preset object held in root.
                into.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    /** A copy with a different master switch. */
    public RealmAiRules withEnabled(boolean value) {
        // Each with-method passes all twenty components to the canonical constructor and swaps
        // exactly one, so adding a component means updating every with-method. Values passed in
        // skip the codec's range checks and are stored as given.
        return new RealmAiRules(value, difficulty, graceDays, strategicEveryDays,
                operationalEveryMinutes, maxOffensiveWars, attackRatio, reserveTaels, maxTargetsScored,
                noise, cooldownDays, requireDefenderOnline, retreatMorale, resumeMorale,
                threatCells, peace, weights, farmBelowFoodDays, absentDays, playerOrderGraceMinutes);
    }

    /** A copy with different tuning weights. */
    public RealmAiRules withWeights(Weights value) {
        // The new record shares the same peace object as this one; only weights is replaced.
        return new RealmAiRules(enabled, difficulty, graceDays, strategicEveryDays,
                operationalEveryMinutes, maxOffensiveWars, attackRatio, reserveTaels, maxTargetsScored,
                noise, cooldownDays, requireDefenderOnline, retreatMorale, resumeMorale,
                threatCells, peace, value, farmBelowFoodDays, absentDays, playerOrderGraceMinutes);
    }

    /** A copy with a different grace period. */
    public RealmAiRules withGraceDays(int days) {
        // Only graceDays changes; difficulty and the other components carry over unchanged.
        return new RealmAiRules(enabled, difficulty, days, strategicEveryDays,
                operationalEveryMinutes, maxOffensiveWars, attackRatio, reserveTaels, maxTargetsScored,
                noise, cooldownDays, requireDefenderOnline, retreatMorale, resumeMorale,
                threatCells, peace, weights, farmBelowFoodDays, absentDays, playerOrderGraceMinutes);
    }

    /** A copy with a different strategic cadence. */
    public RealmAiRules withStrategicEveryDays(int days) {
        // Only strategicEveryDays changes. The codec's minimum of 1 is not applied to the days
        // value.
        return new RealmAiRules(enabled, difficulty, graceDays, days,
                operationalEveryMinutes, maxOffensiveWars, attackRatio, reserveTaels, maxTargetsScored,
                noise, cooldownDays, requireDefenderOnline, retreatMorale, resumeMorale,
                threatCells, peace, weights, farmBelowFoodDays, absentDays, playerOrderGraceMinutes);
    }

    /** A copy with a different declaration cooldown. */
    public RealmAiRules withCooldownDays(int days) {
        // Only cooldownDays changes; it takes the eleventh constructor position, after noise.
        return new RealmAiRules(enabled, difficulty, graceDays, strategicEveryDays,
                operationalEveryMinutes, maxOffensiveWars, attackRatio, reserveTaels, maxTargetsScored,
                noise, days, requireDefenderOnline, retreatMorale, resumeMorale,
                threatCells, peace, weights, farmBelowFoodDays, absentDays, playerOrderGraceMinutes);
    }

    /** A copy with a different absence threshold. */
    public RealmAiRules withAbsentDays(int days) {
        // Only absentDays changes; playerOrderGraceMinutes, the last component, is passed through
        // unchanged.
        return new RealmAiRules(enabled, difficulty, graceDays, strategicEveryDays,
                operationalEveryMinutes, maxOffensiveWars, attackRatio, reserveTaels, maxTargetsScored,
                noise, cooldownDays, requireDefenderOnline, retreatMorale, resumeMorale,
                threatCells, peace, weights, farmBelowFoodDays, days, playerOrderGraceMinutes);
    }
}
