/*
 * Holds the data-driven design numbers for the convergence site, the star-marrow site, the
 * Longquan trial and the offering price as one immutable record with a strict codec and a built-in
 * default set. Decoding checks each field against a fixed range, so a value outside it makes
 * decoding fail rather than being clamped or adjusted. The nested Price record carries the
 * offering price weights and its bounds, and is decoded under the "price" key.
 */
package com.syrobex.murimcraft.forge.convergence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

/**
 * 设计数值（数据化）。场地、星髓场地、龙泉考验与奉物价格并在这一个文件里。
 */
public record ConvergenceTuning(
        int waterRadius, int rise, int riseRadius, float landQi, int starScale, int starRadius,
        int lanternReach,
        int realm, int pathStage, int rank, int longquanRadius, int companionRadius,
        Price price) {

    /**
     * Every key here is required. Codec.intRange returns an error for out-of-range input, so for
     * example water_radius 20 fails against 1..16, and longquan_radius 4 fails against 8..160.
     */
    public static final Codec<ConvergenceTuning> CODEC =
            DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.intRange(1, 16).fieldOf("water_radius").forGetter(ConvergenceTuning::waterRadius),
                    Codec.intRange(0, 64).fieldOf("rise").forGetter(ConvergenceTuning::rise),
                    Codec.intRange(4, 48).fieldOf("rise_radius").forGetter(ConvergenceTuning::riseRadius),
                    DataCodecs.NON_NEGATIVE.fieldOf("land_qi").forGetter(ConvergenceTuning::landQi),
                    Codec.intRange(1, 8).fieldOf("star_scale").forGetter(ConvergenceTuning::starScale),
                    Codec.intRange(4, 32).fieldOf("star_radius").forGetter(ConvergenceTuning::starRadius),
                    Codec.intRange(1, 4).fieldOf("lantern_reach").forGetter(ConvergenceTuning::lanternReach),
                    Codec.intRange(0, 8).fieldOf("realm").forGetter(ConvergenceTuning::realm),
                    Codec.intRange(0, 5).fieldOf("path_stage").forGetter(ConvergenceTuning::pathStage),
                    Codec.intRange(0, 5).fieldOf("rank").forGetter(ConvergenceTuning::rank),
                    Codec.intRange(8, 160).fieldOf("longquan_radius").forGetter(ConvergenceTuning::longquanRadius),
                    Codec.intRange(2, 16).fieldOf("companion_radius").forGetter(ConvergenceTuning::companionRadius),
                    Price.CODEC.fieldOf("price").forGetter(ConvergenceTuning::price)
            ).apply(i, ConvergenceTuning::new)));

    /**
     * The arguments are positional in record-component order: waterRadius 8, rise 12, riseRadius
     * 32, landQi 100, starScale 6, starRadius 24, lanternReach 3, realm 7, pathStage 4, rank 5,
     * longquanRadius 64, companionRadius 6. Each one lies inside its codec range, so this value
     * would also survive a round trip through CODEC.
     */
    public static final ConvergenceTuning DEFAULT = new ConvergenceTuning(
            8, 12, 32, 100F, 6, 24, 3, 7, 4, 5, 64, 6, Price.DEFAULT);

    /** 奉物价格的各项参数。 */
    public record Price(
            float hearts, float leapStages, float companionYears, float perDivine, float gradeGap,
            float poorFengShui, float belowTranscendent, float heavenLit, float companion,
            float heldOriginal, float secondSmith, float min, float max, float page) {

        /**
         * min is bounded to 0.1..1 and max to 1..10, so a decoded min never exceeds max. page is
         * the only optional key in either record, and it falls back to 0.25 when absent.
         */
        static final Codec<Price> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(2F, 20F).fieldOf("hearts").forGetter(Price::hearts),
                Codec.floatRange(0F, 6F).fieldOf("leap_stages").forGetter(Price::leapStages),
                Codec.floatRange(0F, 20F).fieldOf("companion_years").forGetter(Price::companionYears),
                DataCodecs.UNIT.fieldOf("per_divine").forGetter(Price::perDivine),
                DataCodecs.UNIT.fieldOf("grade_gap").forGetter(Price::gradeGap),
                DataCodecs.UNIT.fieldOf("poor_feng_shui").forGetter(Price::poorFengShui),
                DataCodecs.UNIT.fieldOf("below_transcendent").forGetter(Price::belowTranscendent),
                DataCodecs.UNIT.fieldOf("heaven_lit").forGetter(Price::heavenLit),
                DataCodecs.UNIT.fieldOf("companion").forGetter(Price::companion),
                DataCodecs.UNIT.fieldOf("held_original").forGetter(Price::heldOriginal),
                DataCodecs.UNIT.fieldOf("second_smith").forGetter(Price::secondSmith),
                Codec.floatRange(0.1F, 1F).fieldOf("min").forGetter(Price::min),
                Codec.floatRange(1F, 10F).fieldOf("max").forGetter(Price::max),
                DataCodecs.UNIT.optionalFieldOf("page", 0.25F).forGetter(Price::page)
        ).apply(i, Price::new)));

        /**
         * The positional defaults are hearts 4, leapStages 1, companionYears 1 and perDivine 0.1.
         * belowTranscendent is 0.15, and the remaining weights are 0.25. min is 0.5 and max is 3,
         * and page 0.25 matches its codec fallback.
         */
        public static final Price DEFAULT =
                new Price(4F, 1F, 1F, 0.1F, 0.25F, 0.25F, 0.15F, 0.25F, 0.25F, 0.25F, 0.25F,
                        0.5F, 3F, 0.25F);
    }
}
