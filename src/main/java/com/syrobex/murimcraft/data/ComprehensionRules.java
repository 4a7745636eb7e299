/*
 * Holds the tuning for how comprehension grows: a fatigue half-life, a scale per difficulty, an
 * ordered list of realm milestones, named point sources and path rules, all decoded through CODEC
 * and checked by problem. Sources turn a reading's input into points, stages are found by id or by
 * realm, and NONE is the empty fallback. Lookups return null, an empty Optional or a neutral value
 * when nothing matches, so callers must handle those cases.
 */
package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * How learning moves, from one set of numbers for every reason it can move.
 */
public record ComprehensionRules(
        float fatigueHalfLife,
        int seenCap,
        // the energy at which a reading counts as rich
        float richEnergy,
        Map<Progression.Difficulty, Float> difficultyScale,
        List<Stage> stages,
        Map<String, Source> sources,
        PathRules paths) {

    /**
     * One milestone: the realm it belongs to, the points it needs, and the effects it turns on.
     */
    public record Stage(String id, int realm, float points, Map<String, Float> effects,
            // the path stage this milestone proves
            int pathStage) {
        static final Codec<Stage> CODEC = DataCodecs.strict(RecordCodecBuilder.<Stage>mapCodec(i -> i.group(
                Codec.string(1, 32).fieldOf("id").forGetter(Stage::id),
                Codec.intRange(0, 7).fieldOf("realm").forGetter(Stage::realm),
                DataCodecs.NON_NEGATIVE.fieldOf("points").forGetter(Stage::points),
                Codec.unboundedMap(Codec.STRING, DataCodecs.NON_NEGATIVE)
                        .optionalFieldOf("effects", Map.of()).forGetter(Stage::effects),
                Codec.intRange(0, 5).optionalFieldOf("path_stage", 0).forGetter(Stage::pathStage)
        ).apply(i, Stage::new)));

        /**
         * Sets pathStage to 0, the same default the codec uses when path_stage is absent.
         */
        public Stage(String id, int realm, float points, Map<String, Float> effects) {
            this(id, realm, points, effects, 0);
        }

        /**
         * An effect the stage does not name reads as 0, so callers can ask for any name without
         * checking first.
         */
        public float effect(String name) {
            return effects.getOrDefault(name, 0f);
        }
    }

    /**
     * How one kind of read turns into points: a base plus a scale of the input, capped.
     */
    public record Source(float points, float scale, float cap, float novelty, float fatigue) {
        /**
         * Without a cap a source is effectively uncapped (Float.MAX_VALUE), and fatigue defaults
         * to 1 rather than 0.
         */
        static final Codec<Source> CODEC = DataCodecs.strict(RecordCodecBuilder.<Source>mapCodec(i -> i.group(
                DataCodecs.NON_NEGATIVE.optionalFieldOf("points", 0f).forGetter(Source::points),
                DataCodecs.NON_NEGATIVE.optionalFieldOf("scale", 0f).forGetter(Source::scale),
                DataCodecs.NON_NEGATIVE.optionalFieldOf("cap", Float.MAX_VALUE).forGetter(Source::cap),
                DataCodecs.NON_NEGATIVE.optionalFieldOf("novelty", 0f).forGetter(Source::novelty),
                DataCodecs.NON_NEGATIVE.optionalFieldOf("fatigue", 1f).forGetter(Source::fatigue)
        ).apply(i, Source::new)));

        /**
         * Negative input is clamped to zero, so the result never drops below the base points
         * unless the cap is lower. Example: points 2, scale 0.5 and cap 10 give min(10, 2 + 15) =
         * 10 for x = 30, and 2 for x = -4.
         */
        public float raw(float x) {
            return Math.min(cap, points + scale * Math.max(0f, x));
        }
    }

    /**
     * NONE has no stages and no sources, so stage, gate and source find nothing, and scale returns
     * 1 for every difficulty.
     */
    public static final ComprehensionRules NONE = new ComprehensionRules(
            300f, 512, 200f, Map.of(), List.of(), Map.of(), PathRules.NONE);

    public static final Codec<ComprehensionRules> CODEC = DataCodecs.strict(RecordCodecBuilder.<ComprehensionRules>mapCodec(i -> i.group(
            Codec.floatRange(1f, 86400f).fieldOf("fatigue_half_life").forGetter(ComprehensionRules::fatigueHalfLife),
            Codec.intRange(16, 4096).optionalFieldOf("seen_cap", 512).forGetter(ComprehensionRules::seenCap),
            DataCodecs.NON_NEGATIVE.fieldOf("rich_energy").forGetter(ComprehensionRules::richEnergy),
            Codec.unboundedMap(Progression.Difficulty.CODEC, Codec.floatRange(0.1f, 10f))
                    .fieldOf("difficulty_scale").forGetter(ComprehensionRules::difficultyScale),
            Stage.CODEC.listOf().fieldOf("stages").forGetter(ComprehensionRules::stages),
            Codec.unboundedMap(Codec.string(1, 32), Source.CODEC).fieldOf("sources").forGetter(ComprehensionRules::sources),
            PathRules.CODEC.optionalFieldOf("paths", PathRules.NONE).forGetter(ComprehensionRules::paths)
    ).apply(i, ComprehensionRules::new)), ComprehensionRules::problem);

    /**
     * Returns null when the rules are valid, otherwise the reason they were rejected.
     */
    private String problem() {
        // The key set must equal the whole Difficulty enum, with none missing.
        if (!difficultyScale.keySet().equals(EnumSet.allOf(Progression.Difficulty.class))) {
            return "difficulty_scale needs all four presets";
        }
        // Realms must rise strictly while points may stay level. A stage at realm 1 with 50 points
        // followed by one at realm 2 with 50 points passes, but two stages at realm 2 fail.
        for (int k = 1; k < stages.size(); k++) {
            if (stages.get(k).realm <= stages.get(k - 1).realm || stages.get(k).points < stages.get(k - 1).points) {
                return "stage " + stages.get(k).id + " must come after " + stages.get(k - 1).id + " in realm and points";
            }
        }
        return null;
    }

    /**
     * Decoded rules cover every difficulty, so the fallback of 1 is reached only for rules like
     * NONE.
     */
    public float scale(Progression.Difficulty d) {
        return difficultyScale.getOrDefault(d, 1f);
    }

    public Optional<Source> source(String id) {
        return Optional.ofNullable(sources.get(id));
    }

    public @Nullable Stage stage(String id) {
        for (var s : stages) if (s.id.equals(id)) return s;
        return null;
    }

    /** The first stage that belongs to the given realm. */
    public @Nullable Stage gate(int realm) {
        // Because problem makes realms rise strictly, decoded rules hold at most one stage per
        // realm.
        for (var s : stages) if (s.realm == realm) return s;
        return null;
    }

    /**
     * Converts seconds to game ticks at 20 per second, so 300 seconds gives 6000 ticks.
     */
    public float halfLifeTicks() {
        return fatigueHalfLife * 20f;
    }
}
