/*
 * Holds every artifact tuning number as nested records, each decoded by a strict codec that
 * range-checks its fields. A combined codec builds the whole rules object from them. `binding` and
 * `spirit` are required, while `ledger`, `convergence` and `ou_yezi` fall back to their defaults
 * when absent. `DEFAULT` supplies a complete set of values that lies within every codec range.
 */
package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.forge.convergence.ConvergenceTuning;
import com.syrobex.murimcraft.forge.ouyezi.OuYeziRules;

import java.util.List;

/**
 * Every artifact number is data: the binding costs, the spirit's stage thresholds,
 * how often it manifests and how long a fight lasts, plus ledger, convergence and
 * Ou Yezi settings.
 */
public record ArtifactRules(
        Binding binding,
        Spirit spirit,
        Ledger ledger,
        ConvergenceTuning convergence,
        OuYeziRules ouYezi) {

    /**
     * This constructor fills convergence and Ou Yezi with their defaults, matching what the codec
     * does when those keys are missing.
     */
    public ArtifactRules(Binding binding, Spirit spirit, Ledger ledger) {
        this(binding, spirit, ledger, ConvergenceTuning.DEFAULT, OuYeziRules.DEFAULT);
    }

    /** What the artifact costs before it will acknowledge you. */
    public record Binding(float hp, float qi, int rebindDays, int contestGap) {
        /**
         * All four keys are required: hp from 0 to 20, qi from 0 to 100, rebind_days from 0 to
         * 365, and contest_gap from 1 to 8, so the gap is never zero.
         */
        static final Codec<Binding> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0F, 20F).fieldOf("hp").forGetter(Binding::hp),
                Codec.floatRange(0F, 100F).fieldOf("qi").forGetter(Binding::qi),
                Codec.intRange(0, 365).fieldOf("rebind_days").forGetter(Binding::rebindDays),
                Codec.intRange(1, 8).fieldOf("contest_gap").forGetter(Binding::contestGap)
        ).apply(i, Binding::new)));
    }

    /**
     * Three rising stage thresholds; {@link #needs(int)} gives the threshold for stages 1 - 3
     * and zero below that.
     */
    public record Spirit(
            List<Float> stages,
            float pathBonus,
            float manifestBelow,
            int manifestTicks,
            int fightTicks,
            int divineStart) {
        /**
         * `stages` must hold exactly three non-negative values. `fight_ticks` runs from 20 to
         * 12000, which is one second to ten minutes at 20 ticks per second. `divine_start` runs
         * from 0 to 3. The check after the codec rejects decoded data whose stages fall.
         */
        static final Codec<Spirit> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.NON_NEGATIVE.listOf(3, 3).fieldOf("stages").forGetter(Spirit::stages),
                DataCodecs.UNIT.fieldOf("path_bonus").forGetter(Spirit::pathBonus),
                DataCodecs.UNIT.fieldOf("manifest_below").forGetter(Spirit::manifestBelow),
                Codec.intRange(1, 400).fieldOf("manifest_ticks").forGetter(Spirit::manifestTicks),
                Codec.intRange(20, 12000).fieldOf("fight_ticks").forGetter(Spirit::fightTicks),
                Codec.intRange(0, 3).fieldOf("divine_start").forGetter(Spirit::divineStart)
        ).apply(i, Spirit::new)),
                // Stage thresholds must not fall; equal neighbours are allowed.
                s -> s.stages.get(0) <= s.stages.get(1) && s.stages.get(1) <= s.stages.get(2)
                        ? null : "artifact_rules: spirit stages must rise");

        /**
         * Stages above 3 are clamped to the last threshold. With the default stages, needs(2)
         * reads index 1 and gives 2000, while needs(5) reads index 2 and gives 6000.
         */
        public float needs(int stage) {
            return stage <= 0 ? 0F : stages.get(Math.min(3, stage) - 1);
        }
    }

    /** Appraisal, pricing, jealousy and return settings for the artifact ledger. */
    public record Ledger(int returnDays, long basePrice, float jealousyBase, float jealousyPerDivine, int appraisal) {
        /**
         * `base_price` is any long with no range check, unlike the other ledger fields, which are
         * bounded.
         */
        static final Codec<Ledger> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 365).fieldOf("return_days").forGetter(Ledger::returnDays),
                Codec.LONG.fieldOf("base_price").forGetter(Ledger::basePrice),
                DataCodecs.NON_NEGATIVE.fieldOf("jealousy_base").forGetter(Ledger::jealousyBase),
                DataCodecs.NON_NEGATIVE.fieldOf("jealousy_per_divine").forGetter(Ledger::jealousyPerDivine),
                Codec.intRange(0, 64).fieldOf("appraisal").forGetter(Ledger::appraisal)
        ).apply(i, Ledger::new)));

        /**
         * The codec returns this value when the ledger key is absent, and the top-level `DEFAULT`
         * reuses it.
         */
        public static final Ledger DEFAULT = new Ledger(3, 2000L, 1F, 0.25F, 5);
    }

    /**
     * The top-level object is wrapped strict like its parts. Only `binding` and `spirit` must
     * appear in the data; the other three keys fall back to their defaults.
     */
    public static final Codec<ArtifactRules> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Binding.CODEC.fieldOf("binding").forGetter(ArtifactRules::binding),
            Spirit.CODEC.fieldOf("spirit").forGetter(ArtifactRules::spirit),
            Ledger.CODEC.optionalFieldOf("ledger", Ledger.DEFAULT).forGetter(ArtifactRules::ledger),
            ConvergenceTuning.CODEC.optionalFieldOf("convergence", ConvergenceTuning.DEFAULT)
                    .forGetter(ArtifactRules::convergence),
            OuYeziRules.CODEC.optionalFieldOf("ou_yezi", OuYeziRules.DEFAULT)
                    .forGetter(ArtifactRules::ouYezi)
    ).apply(i, ArtifactRules::new)));

    /**
     * Binding costs 2 hp and 1 qi, with a 7-day rebind and a contest gap of 2. Spirit thresholds
     * rise 500, 2000, 6000, with a 0.05 path bonus and manifesting below 0.30. Manifesting takes
     * 60 ticks (3 s), a fight lasts 600 ticks (30 s), and divine_start is 1.
     */
    public static final ArtifactRules DEFAULT = new ArtifactRules(
            new Binding(2F, 1F, 7, 2),
            new Spirit(List.of(500F, 2000F, 6000F), 0.05F, 0.30F, 60, 600, 1),
            Ledger.DEFAULT
    );
}
