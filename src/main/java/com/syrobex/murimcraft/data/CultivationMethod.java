/*
 * Decodes a cultivation method from data and answers rate queries against it. CODEC runs through
 * the strict wrapper and nests the SOURCES, SIDE_EFFECTS, SLOWDOWN and ELEMENT codecs, so one bad
 * key, element or field fails the whole method. After decoding, multiplier gives per-source rates,
 * scaled by kill rules for KILL and BLOOD_DRAIN. slowdownAt and bandRealmAt pick the highest
 * slowdown band at or below a realm, and param and starter read free-form numbers. The shorter
 * constructors fill the trailing fields with empty values and SECT grade, and FALLBACK is built
 * from one of them.
 */
package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JavaOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * A cultivation method loaded from data: per-source rates, kill rules, side effects, free-form
 * params, requirements, realm slowdown bands and heritage metadata.
 */
public record CultivationMethod(
        Optional<Identifier> sect,
        Alignment alignment,
        Map<Source, Float> sources,
        List<KillRule> kills,
        List<SideEffect> sideEffects,
        Map<String, Float> params,
        /**
         * The manual this method uses; optional.
         */
        Optional<Identifier> manual,
        /**
         * Identifiers this method requires.
         */
        List<Identifier> requires,
        /**
         * realm → factor. Empty = no slowdown.
         */
        Map<Integer, Float> slowdown,
        /**
         * Element tag, "phase" or "phase/variant".
         */
        Optional<String> element,
        Grade grade,
        /**
         * The qi type this method cultivates; optional.
         */
        Optional<Identifier> qiType,
        /**
         * The combat style this method teaches; optional.
         */
        Optional<Identifier> combatStyle) {

    /**
     * Read from data as the lowercase constant name, for example "demonic"; anything else fails
     * with a list of the accepted names.
     */
    public enum Alignment {
        ORTHODOX, UNORTHODOX, DEMONIC;
        public static final Codec<Alignment> CODEC = DataCodecs.enumCodec(Alignment.class);
    }

    /**
     * CODEC uses SECT when the "grade" field is absent, while FALLBACK is COMMON.
     */
    public enum Grade {
        COMMON, SECT, PEERLESS;
        public static final Codec<Grade> CODEC = DataCodecs.enumCodec(Grade.class);
    }

    /**
     * Used as keys of the sources map and as side-effect triggers; in data each is written as its
     * lowercase name, for example "blood_drain".
     */
    public enum Source {
        ACTIVE, MEDITATION, COMBAT, KILL, ELIXIR, BLOOD_DRAIN, DAMAGE_TAKEN, SOUL,
        ENVIRONMENT, PLUNDER, DUAL, BEAST_CORE;
        public static final Codec<Source> CODEC = DataCodecs.enumCodec(Source.class);

        /** The streams counted against a budget. */
        public boolean budgeted() {
            // Five of the twelve sources are budgeted; ACTIVE, MEDITATION, ELIXIR, ENVIRONMENT,
            // PLUNDER, DUAL and BEAST_CORE are not.
            return this == COMBAT || this == KILL || this == BLOOD_DRAIN || this == DAMAGE_TAKEN || this == SOUL;
        }

        /** Whether the slowdown band factor applies to this source; ELIXIR and BEAST_CORE are exempt. */
        public boolean banded() {
            return this != ELIXIR && this != BEAST_CORE;
        }
    }

    /**
     * A multiplier for kills of entities in an entity-type tag.
     */
    public record KillRule(TagKey<EntityType<?>> tag, float multiplier) {
        /**
         * strict rejects any field besides tag and multiplier; the multiplier must lie in 0..20.
         */
        static final Codec<KillRule> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                TagKey.codec(Registries.ENTITY_TYPE).fieldOf("tag").forGetter(KillRule::tag),
                Codec.floatRange(0f, 20f).fieldOf("multiplier").forGetter(KillRule::multiplier)
        ).apply(i, KillRule::new)));
    }

    /**
     * An effect triggered by a source. {@code amount} is per event, or per second when {@code perSecond}.
     */
    public record SideEffect(Source trigger, Identifier effect, float amount, boolean perSecond) {
        /**
         * amount is an unbounded float, so negative values decode; per_second is false when
         * omitted.
         */
        static final Codec<SideEffect> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Source.CODEC.fieldOf("trigger").forGetter(SideEffect::trigger),
                Identifier.CODEC.fieldOf("effect").forGetter(SideEffect::effect),
                Codec.FLOAT.fieldOf("amount").forGetter(SideEffect::amount),
                Codec.BOOL.optionalFieldOf("per_second", false).forGetter(SideEffect::perSecond)
        ).apply(i, SideEffect::new)));
    }

    // Source names are parsed key by key; one unknown key fails the whole map.
    static final Codec<Map<Source, Float>> SOURCES = Codec.unboundedMap(Codec.STRING, Codec.floatRange(0f, 10f))
            .comapFlatMap(raw -> {
                // Keys arrive as plain strings and each is parsed on its own; rates outside 0..10
                // were already rejected by floatRange.
                Map<Source, Float> out = new EnumMap<>(Source.class);
                for (var e : raw.entrySet()) {
                    DataResult<Source> source = Source.CODEC.parse(JavaOps.INSTANCE, e.getKey());
                    // On the first unknown name the enum error is returned, retyped to the map
                    // result, and nothing is kept; for example {"active":1,"sleep":2} fails as a
                    // whole.
                    if (source.isError()) return source.map(x -> Map.of());
                    out.put(source.getOrThrow(), e.getValue());
                }
                // Map.copyOf makes the result unmodifiable; its iteration order is not the
                // EnumMap's.
                return DataResult.success(Map.copyOf(out));
            }, map -> {
                // Encoding writes each source back under its lowercase name, in the iteration
                // order of the given map.
                Map<String, Float> raw = new LinkedHashMap<>();
                map.forEach((k, v) -> raw.put(DataCodecs.name(k), v));
                return raw;
            });

    /**
     * Each list element is kept as a raw Dynamic and decoded one at a time, so the error of the
     * first bad side effect is what gets reported.
     */
    static final Codec<List<SideEffect>> SIDE_EFFECTS = Codec.PASSTHROUGH.listOf().comapFlatMap(raw -> {
        List<SideEffect> out = new ArrayList<>();
        for (var d : raw) {
            var one = SideEffect.CODEC.parse(d);
            if (one.isError()) return one.map(x -> List.of());
            out.add(one.getOrThrow());
        }
        return DataResult.success(List.copyOf(out));
    }, list -> {
        List<Dynamic<?>> out = new ArrayList<>();
        for (SideEffect fx : list) {
            // Each effect is encoded to plain Java objects and wrapped; getOrThrow throws if
            // encoding a side effect fails.
            out.add(new Dynamic<>(JavaOps.INSTANCE,
                    SideEffect.CODEC.encodeStart(JavaOps.INSTANCE, fx).getOrThrow()));
        }
        return out;
    });

    /**
     * JSON object keys are strings, so realms are parsed from them: "3" gives 3, while "9" and "x"
     * fail with separate messages. Factors must lie in 0.05..1.0.
     */
    static final Codec<Map<Integer, Float>> SLOWDOWN = Codec.unboundedMap(
            Codec.STRING.comapFlatMap(k -> {
                try {
                    int realm = Integer.parseInt(k);
                    return realm >= 1 && realm <= 8 ? DataResult.success(realm) : DataResult.error(() -> "slowdown realm must be 1..8: " + k);
                } catch (NumberFormatException ex) {
                    return DataResult.error(() -> "slowdown key is not a realm number: " + k);
                }
            }, String::valueOf),
            Codec.floatRange(0.05f, 1.0f));

    /**
     * Lowercase letters and underscores, with at most one slash segment: "fire" and "fire/blue"
     * pass, while "Fire" and "a/b/c" fail.
     */
    static final Codec<String> ELEMENT = Codec.STRING.validate(s -> s.matches("[a-z_]+(/[a-z_]+)?")
            ? DataResult.success(s) : DataResult.error(() -> "element must be 'phase' or 'phase/variant': " + s));

    /**
     * Only alignment and sources are required; all other fields fall back to empty values, or to
     * SECT for grade. params keys must be 1 to 64 characters long.
     */
    public static final Codec<CultivationMethod> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.optionalFieldOf("sect").forGetter(CultivationMethod::sect),
            Alignment.CODEC.fieldOf("alignment").forGetter(CultivationMethod::alignment),
            SOURCES.fieldOf("sources").forGetter(CultivationMethod::sources),
            KillRule.CODEC.listOf().optionalFieldOf("kills", List.of()).forGetter(CultivationMethod::kills),
            SIDE_EFFECTS.optionalFieldOf("side_effects", List.of()).forGetter(CultivationMethod::sideEffects),
            Codec.unboundedMap(Codec.string(1, 64), Codec.FLOAT).optionalFieldOf("params", Map.of())
                    .forGetter(CultivationMethod::params),
            Identifier.CODEC.optionalFieldOf("manual").forGetter(CultivationMethod::manual),
            Identifier.CODEC.listOf().optionalFieldOf("requires", List.of()).forGetter(CultivationMethod::requires),
            SLOWDOWN.optionalFieldOf("slowdown", Map.of()).forGetter(CultivationMethod::slowdown),
            ELEMENT.optionalFieldOf("element").forGetter(CultivationMethod::element),
            Grade.CODEC.optionalFieldOf("grade", Grade.SECT).forGetter(CultivationMethod::grade),
            Identifier.CODEC.optionalFieldOf("qi_type").forGetter(CultivationMethod::qiType),
            Identifier.CODEC.optionalFieldOf("combat_style").forGetter(CultivationMethod::combatStyle)
    ).apply(i, CultivationMethod::new)));

    /**
     * requires and slowdown are replaced by unmodifiable copies, so callers cannot alter them
     * afterwards; List.copyOf and Map.copyOf throw on null elements, keys or values. The other
     * fields keep the objects passed in.
     */
    public CultivationMethod {
        requires = List.copyOf(requires);
        slowdown = Map.copyOf(slowdown);
    }

    /**
     * Leaves combatStyle empty.
     */
    public CultivationMethod(Optional<Identifier> sect, Alignment alignment, Map<Source, Float> sources,
                             List<KillRule> kills, List<SideEffect> sideEffects, Map<String, Float> params,
                             Optional<Identifier> manual, List<Identifier> requires,
                             Map<Integer, Float> slowdown, Optional<String> element, Grade grade,
                             Optional<Identifier> qiType) {
        this(sect, alignment, sources, kills, sideEffects, params, manual, requires, slowdown,
                element, grade, qiType, Optional.empty());
    }

    /**
     * Also leaves qiType empty.
     */
    public CultivationMethod(Optional<Identifier> sect, Alignment alignment, Map<Source, Float> sources,
                             List<KillRule> kills, List<SideEffect> sideEffects, Map<String, Float> params,
                             Optional<Identifier> manual, List<Identifier> requires,
                             Map<Integer, Float> slowdown, Optional<String> element, Grade grade) {
        this(sect, alignment, sources, kills, sideEffects, params, manual, requires, slowdown,
                element, grade, Optional.empty());
    }

    /**
     * Uses no slowdown bands, no element and SECT grade.
     */
    public CultivationMethod(Optional<Identifier> sect, Alignment alignment, Map<Source, Float> sources,
                             List<KillRule> kills, List<SideEffect> sideEffects, Map<String, Float> params,
                             Optional<Identifier> manual, List<Identifier> requires) {
        this(sect, alignment, sources, kills, sideEffects, params, manual, requires,
                Map.of(), Optional.empty(), Grade.SECT, Optional.empty());
    }

    /** The factor of the highest band at or below {@code realm}; 1.0 when no band applies. */
    public float slowdownAt(int realm) {
        // Scans every band and keeps the largest realm key that is not above realm. With
        // FALLBACK's bands {3: 0.7, 5: 0.4, 7: 0.25}, realm 6 reads band 5 and gives 0.4, realm 7
        // gives 0.25, and realm 2 matches nothing and gives 1.0. Because best starts at 0, a key
        // below 1 would never be chosen, and the codec only admits keys 1..8.
        int best = 0; float factor = 1f;
        for (var band : slowdown.entrySet())
            if (band.getKey() <= realm && band.getKey() > best) { best = band.getKey(); factor = band.getValue(); }
        return factor;
    }

    /** The band realm {@link #slowdownAt} reads, 0 when none applies. */
    public int bandRealmAt(int realm) {
        // Uses the same scan as slowdownAt, so with FALLBACK realm 6 gives 5 and realm 2 gives 0.
        int best = 0;
        for (int r : slowdown.keySet()) if (r <= realm && r > best) best = r;
        return best;
    }

    /**
     * Default method: the common sources at rate 1 and slowdown bands at realms 3, 5 and 7.
     */
    public static final CultivationMethod FALLBACK = new CultivationMethod(
            Optional.empty(), Alignment.ORTHODOX,
            Map.of(Source.ACTIVE, 1f, Source.MEDITATION, 1f, Source.COMBAT, 1f,
                   Source.DAMAGE_TAKEN, 1f, Source.KILL, 1f, Source.ELIXIR, 1f, Source.ENVIRONMENT, 1f),
            List.of(), List.of(), Map.of(), Optional.empty(), List.of(),
            Map.of(3, 0.7f, 5, 0.4f, 7, 0.25f), Optional.empty(), Grade.COMMON);

    /**
     * Raw rate with no kill rules applied: FALLBACK returns 1 for BEAST_CORE through the default,
     * and 0 for SOUL, which it does not list.
     */
    public float multiplier(Source source) {
        // An absent source yields 0, except BEAST_CORE, which defaults to 1.
        return sources.getOrDefault(source, source == Source.BEAST_CORE ? 1f : 0f);
    }

    /**
     * The source rate, scaled for KILL and BLOOD_DRAIN by the best kill rule matching the victim.
     */
    public float multiplier(Source source, @Nullable LivingEntity victim) {
        float m = multiplier(source);
        // Kill rules are consulted only for KILL or BLOOD_DRAIN, with a non-null victim and at
        // least one rule; every other case returns the plain rate.
        if (victim != null && !kills.isEmpty() && (source == Source.KILL || source == Source.BLOOD_DRAIN)) {
            // best starts below the 0..20 rule range, so a matching rule with multiplier 0 still
            // counts; when no rule matches, the plain rate is returned. For example, a rate of 2
            // with matching rules of 1.5 and 3 gives 2 × 3 = 6.
            float best = -1f;
            for (KillRule rule : kills)
                if (victim.getType().builtInRegistryHolder().is(rule.tag) && rule.multiplier > best) best = rule.multiplier;
            return best < 0f ? m : m * best;
        }
        return m;
    }

    /** True when the "starter" param is positive. */
    public boolean starter() {
        // An absent "starter" param reads as 0 and gives false; a value of 1 gives true.
        return param("starter", 0f) > 0f;
    }

    /** A named numeric param, or {@code fallback} when absent. */
    public float param(String key, float fallback) { return params.getOrDefault(key, fallback); }
}
