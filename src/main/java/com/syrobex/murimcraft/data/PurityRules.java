package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

/**
 * How the Qi's purity moves — how much of what each body source gives is impure, how much loss bites, what
 * meditation cleans, and the bound a breakthrough checks.
 *
 * @param sources weight 0–1: the impure share of the years one unit of the source gives
 * @param curve the exponent of the purity curve
 * @param regenLoss how much a point of body loss pushes the average impurity toward 1
 * @param costRise extra true-qi cost multiplier per unit of qi impurity
 * @param breakthroughLoss years-fraction forfeited per unit of impurity when a breakthrough is attempted
 * @param meditationPurify how much meditation purifies
 * @param demonicSeatPurify the purification rate on a demonic seat
 * @param breakthroughMaxImpurity above this impurity a breakthrough holds. 1 = never holds; a
 *                                {@link com.syrobex.murimcraft.data.RealmWall} may set a lower one
 */
public record PurityRules(
        Map<CultivationMethod.Source, Float> sources,
        float curve, float regenLoss, float costRise, float breakthroughLoss,
        float meditationPurify, float demonicSeatPurify, float breakthroughMaxImpurity
) {
    /**
     * Sources absent from this map weigh 0, so they add no impurity.
     */
    public static final PurityRules DEFAULT = new PurityRules(
            Map.of(
                    CultivationMethod.Source.ELIXIR, 1f,
                    CultivationMethod.Source.BLOOD_DRAIN, 1f,
                    CultivationMethod.Source.SOUL, 1f,
                    CultivationMethod.Source.PLUNDER, 1f,
                    CultivationMethod.Source.KILL, 0.75f,
                    CultivationMethod.Source.COMBAT, 0.5f,
                    CultivationMethod.Source.BEAST_CORE, 0.5f
            ),
            2f, 0.5f, 0.25f, 0.25f, 2.5f, 3f, 0.75f
    );

    /**
     * An unlisted source counts as fully pure, weight 0.
     */
    public float weight(CultivationMethod.Source source) {
        return sources.getOrDefault(source, 0f);
    }

    /**
     * Omitting purity entirely uses DEFAULT; once the block is given, sources, regen_loss,
     * cost_rise, breakthrough_loss and meditation_purify are required.
     */
    public static final Codec<PurityRules> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            CultivationMethod.SOURCES.fieldOf("sources").forGetter(PurityRules::sources),
            Codec.floatRange(1, 4).optionalFieldOf("curve", 2f).forGetter(PurityRules::curve),
            DataCodecs.UNIT.fieldOf("regen_loss").forGetter(PurityRules::regenLoss),
            Codec.floatRange(0, 2).fieldOf("cost_rise").forGetter(PurityRules::costRise),
            DataCodecs.UNIT.fieldOf("breakthrough_loss").forGetter(PurityRules::breakthroughLoss),
            Codec.floatRange(0, 10).fieldOf("meditation_purify").forGetter(PurityRules::meditationPurify),
            Codec.floatRange(1, 10).optionalFieldOf("demonic_seat_purify", 1f).forGetter(PurityRules::demonicSeatPurify),
            DataCodecs.UNIT.optionalFieldOf("breakthrough_max_impurity", 1f).forGetter(PurityRules::breakthroughMaxImpurity)
        ).apply(i, PurityRules::new)),
        // A source weight is an impure share, so it cannot exceed 1
        r -> r.sources.values().stream().anyMatch(w -> w > 1)
                ? "purity.sources weights are 0..1 (the impure share of the years a source gives)" : null);
}
