/*
 * Holds the path comprehension rules and computes values from them. stage() finds how far given
 * points and realm reach through the ordered stages, threshold() and bonus() read a stage with
 * clamping, and focusFactor() and share() pick weights from Focus and Share. The codec's check
 * problem() keeps stage points strictly rising and realms never falling.
 */
package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The path comprehension rules. Stages are validated at load to rise in
 * both points and realm.
 */
public record PathRules(
        List<Stage> stages,
        Map<String, ComprehensionRules.Source> sources,
        Focus focus,
        Share share
) {

    /** One threshold: the points and realm it needs, and its bonuses by key. */
    public record Stage(float points, int realm, Map<String, Float> bonus) {
        /**
         * Bonus keys are 1-32 characters with values in -1..10; a stage with no bonus gets an
         * empty map.
         */
        static final Codec<Stage> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.NON_NEGATIVE.fieldOf("points").forGetter(Stage::points),
                Codec.intRange(0, 8).fieldOf("realm").forGetter(Stage::realm),
                Codec.unboundedMap(Codec.string(1, 32), Codec.floatRange(-1.0f, 10.0f))
                        .optionalFieldOf("bonus", Map.of()).forGetter(Stage::bonus)
        ).apply(i, Stage::new)));
    }

    public record Focus(float mainBase, float mainShare, float otherShare) {
        static final Codec<Focus> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.UNIT.fieldOf("main_base").forGetter(Focus::mainBase),
                DataCodecs.UNIT.fieldOf("main_share").forGetter(Focus::mainShare),
                DataCodecs.UNIT.fieldOf("other_share").forGetter(Focus::otherShare)
        ).apply(i, Focus::new)));
    }

    public record Share(float main, float family, float other) {
        static final Codec<Share> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.UNIT.fieldOf("main").forGetter(Share::main),
                DataCodecs.UNIT.fieldOf("family").forGetter(Share::family),
                DataCodecs.UNIT.fieldOf("other").forGetter(Share::other)
        ).apply(i, Share::new)));
    }

    /**
     * With no stages, stage() returns 0, and threshold() and bonus() return 0 for any stage.
     */
    public static final PathRules NONE = new PathRules(
            List.of(), Map.of(), new Focus(0.5f, 0.5f, 0.8f), new Share(1.0f, 0.75f, 0.5f));

    public static final Codec<PathRules> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Stage.CODEC.listOf(0, 5).fieldOf("stages").forGetter(PathRules::stages),
            Codec.unboundedMap(Codec.string(1, 32), ComprehensionRules.Source.CODEC)
                    .fieldOf("sources").forGetter(PathRules::sources),
            Focus.CODEC.fieldOf("focus").forGetter(PathRules::focus),
            Share.CODEC.fieldOf("share").forGetter(PathRules::share)
    ).apply(i, PathRules::new)), PathRules::problem);

    private @Nullable String problem() {
        // Each stage is compared with the one before it: points must strictly rise, while equal
        // realms are allowed. A failure at k = 1 reads "path stage 2 must come after stage 1";
        // zero or one stage always passes.
        for (int k = 1; k < stages.size(); k++) {
            if (stages.get(k).points <= stages.get(k - 1).points
                    || stages.get(k).realm < stages.get(k - 1).realm) {
                return "path stage " + (k + 1) + " must come after stage " + k
                        + " in points and realm";
            }
        }
        return null;
    }

    /**
     * Focus factor for one of the cultivated paths: the main path gets
     * mainBase plus mainShare split over the paths, the others otherShare
     * split over the paths.
     */
    public float focusFactor(boolean main, boolean cultivated, int pathsCultivated) {
        // This guard also keeps pathsCultivated = 0 from being a divisor. With NONE's focus and 2
        // paths: main 0.5 + 0.5/2 = 0.75, others 0.8/2 = 0.4.
        if (!cultivated || pathsCultivated <= 0) return 0.0f;
        return main
                ? focus.mainBase + focus.mainShare / pathsCultivated
                : focus.otherShare / pathsCultivated;
    }

    /**
     * Counts stages met in order, up to stageCount; point thresholds scale, realms don't. For
     * stages (10, realm 0) and (30, realm 2), scale 2, 25 points at realm 1: stage 1 needs 20 and
     * passes, stage 2 needs 60 and fails, giving 1.
     */
    public int stage(float points, int realm, int stageCount, float scale) {
        int reached = 0;
        for (int s = 1; s <= stages.size() && s <= stageCount; s++) {
            Stage st = stages.get(s - 1);
            // Stops at the first unmet stage, so a later stage is never counted past a gap.
            if (points < st.points * scale || realm < st.realm) break;
            reached = s;
        }
        return reached;
    }

    public float threshold(int stage, float scale) {
        if (stage <= 0 || stages.isEmpty()) return 0.0f;
        // A stage past the last is clamped to the last: with 5 stages, stage 7 returns stage 5's
        // points times scale.
        return stages.get(Math.min(stage, stages.size()) - 1).points * scale;
    }

    public float bonus(String key, int stage) {
        if (stage <= 0 || stages.isEmpty()) return 0.0f;
        // Same clamping as threshold(); a key the stage doesn't list gives 0.
        return stages.get(Math.min(stage, stages.size()) - 1).bonus.getOrDefault(key, 0.0f);
    }

    /** Which share applies: main, same family, or other. */
    public float share(boolean mainMethod, boolean noMain, boolean sameCategory) {
        // noMain sends every method to the main share; otherwise family for the same category,
        // else other (NONE gives 1.0, 0.75, 0.5).
        if (mainMethod || noMain) return share.main;
        return sameCategory ? share.family : share.other;
    }
}
