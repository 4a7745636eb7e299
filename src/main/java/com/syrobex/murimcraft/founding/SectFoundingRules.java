package com.syrobex.murimcraft.founding;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

/**
 * The Sect Core's founding rules: the minimum realm and techniques required to found a sect, the tael costs,
 * and the seat move distance.
 */
public record SectFoundingRules(int minRealm, int martialTechniques, int feeTaels, int hireTaels, int seatMoveBlocks,
                                int studyMerit,
                                int villageTaels, int cityTaels) {

    /**
     * The fallback when no data is loaded: realm 6, three martial techniques, a 2000 tael fee, 200 taels to hire,
     * a 10000 block seat move distance, study merit 1, 500 taels for a village and 8000 for a city.
     */
    public static final SectFoundingRules FALLBACK = new SectFoundingRules(6, 3, 2000, 200, 10000, 1, 500, 8000);

    /**
     * Wrapped by DataCodecs.strict. The first five fields are required, while study merit and the
     * village and city prices default to the fallback values.
     */
    public static final Codec<SectFoundingRules> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(1, 9).fieldOf("min_realm").forGetter(SectFoundingRules::minRealm),
            Codec.intRange(0, 64).fieldOf("martial_techniques").forGetter(SectFoundingRules::martialTechniques),
            Codec.intRange(0, 10_000_000).fieldOf("fee_taels").forGetter(SectFoundingRules::feeTaels),
            Codec.intRange(0, 10_000_000).fieldOf("hire_taels").forGetter(SectFoundingRules::hireTaels),
            Codec.intRange(1, 100_000).fieldOf("seat_move_blocks").forGetter(SectFoundingRules::seatMoveBlocks),
            Codec.intRange(0, 1000).optionalFieldOf("study_merit", 1).forGetter(SectFoundingRules::studyMerit),
            Codec.intRange(0, 10_000_000).optionalFieldOf("village_taels", 500).forGetter(SectFoundingRules::villageTaels),
            Codec.intRange(0, 10_000_000).optionalFieldOf("city_taels", 8000).forGetter(SectFoundingRules::cityTaels)
    ).apply(i, SectFoundingRules::new)));
}
