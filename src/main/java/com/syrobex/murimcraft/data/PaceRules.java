/*
 * Holds the pacing numbers and decodes them with every key optional. Each missing key takes its
 * value from DEFAULT, so an empty object decodes to DEFAULT's values.
 */
package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The pacing rules. Every field is optional and falls back to the value
 * in {@link #DEFAULT}.
 */
public record PaceRules(
        float activePerSecond,
        float combatBudgetPerMinute,
        float meditationShare,
        int meditationFullSessions,
        float environmentShare,
        float plunderCap,
        int killLowRealms,
        float coreEnergyShare,
        float coreCap
) {
    /**
     * Must stay above CODEC: static fields initialize in textual order and CODEC reads DEFAULT's
     * components while it is built, so a null DEFAULT there would throw NullPointerException.
     */
    public static final PaceRules DEFAULT = new PaceRules(
            0.5f, 60.0f, 0.15f, 6, 0.10f, 0.10f, 2, 0.10f, 0.10f);

    /**
     * Ranges differ per field: active_per_second and core_energy_share 0-10,
     * combat_budget_per_minute 0-10000, meditation_full_sessions 1-100, kill_low_realms 1-10.
     */
    public static final Codec<PaceRules> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.floatRange(0.0f, 10.0f).optionalFieldOf("active_per_second", DEFAULT.activePerSecond).forGetter(PaceRules::activePerSecond),
            Codec.floatRange(0.0f, 10000.0f).optionalFieldOf("combat_budget_per_minute", DEFAULT.combatBudgetPerMinute).forGetter(PaceRules::combatBudgetPerMinute),
            DataCodecs.UNIT.optionalFieldOf("meditation_share", DEFAULT.meditationShare).forGetter(PaceRules::meditationShare),
            Codec.intRange(1, 100).optionalFieldOf("meditation_full_sessions", DEFAULT.meditationFullSessions).forGetter(PaceRules::meditationFullSessions),
            DataCodecs.UNIT.optionalFieldOf("environment_share", DEFAULT.environmentShare).forGetter(PaceRules::environmentShare),
            DataCodecs.UNIT.optionalFieldOf("plunder_cap", DEFAULT.plunderCap).forGetter(PaceRules::plunderCap),
            Codec.intRange(1, 10).optionalFieldOf("kill_low_realms", DEFAULT.killLowRealms).forGetter(PaceRules::killLowRealms),
            Codec.floatRange(0.0f, 10.0f).optionalFieldOf("core_energy_share", DEFAULT.coreEnergyShare).forGetter(PaceRules::coreEnergyShare),
            DataCodecs.UNIT.optionalFieldOf("core_cap", DEFAULT.coreCap).forGetter(PaceRules::coreCap)
    ).apply(i, PaceRules::new)));
}
