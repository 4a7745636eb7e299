/*
 * Holds per-faction production-chain numbers: how much a granary stores, how much iron a mine
 * yields per worker, and how forged gear raises strength. of decodes the chains section of a
 * faction's realm rules, where every field is optional. The result is cached per faction, and
 * DEFAULT is used when the section is absent. A malformed section throws IllegalStateException.
 */
package com.syrobex.murimcraft.realm;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 产业链参数：粮仓存粮、矿场出铁、铁造装备。
 * 可由 realm_rules 的 chains 节按势力覆写，缺省取 DEFAULT。
 */
public record ChainRules(
        String granary, int granaryPercent, int granaryMax,
        String mine, int ironPerWorker,
        String iron, String forge, double ironPerMan, int gearPercent) {

    public static final Codec<ChainRules> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("granary", "granary")
                    .forGetter(ChainRules::granary),
            Codec.intRange(0, 1000).optionalFieldOf("granary_percent", 10)
                    .forGetter(ChainRules::granaryPercent),
            Codec.intRange(0, 1000).optionalFieldOf("granary_max", 30)
                    .forGetter(ChainRules::granaryMax),
            Codec.STRING.optionalFieldOf("mine", "mine")
                    .forGetter(ChainRules::mine),
            Codec.intRange(0, 1000).optionalFieldOf("iron_per_worker", 1)
                    .forGetter(ChainRules::ironPerWorker),
            Codec.STRING.optionalFieldOf("iron", "iron")
                    .forGetter(ChainRules::iron),
            Codec.STRING.optionalFieldOf("forge", "forge")
                    .forGetter(ChainRules::forge),
            Codec.doubleRange(0, 1000).optionalFieldOf("iron_per_man", 0.2)
                    .forGetter(ChainRules::ironPerMan),
            Codec.intRange(0, 100).optionalFieldOf("gear_percent", 5)
                    .forGetter(ChainRules::gearPercent))
            .apply(i, ChainRules::new));

    /**
     * Decoding an empty JSON object applies every field default, so DEFAULT always matches the
     * codec's fallbacks.
     */
    public static final ChainRules DEFAULT =
            CODEC.parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow();

    /**
     * Keyed by faction id; each faction's section is parsed on its first request and reused after
     * that.
     */
    private static final Map<String, ChainRules> CACHE = new ConcurrentHashMap<>();

    public static ChainRules of(String faction) {
        // If parsing throws, computeIfAbsent stores nothing, so a later call for that faction
        // tries again.
        return CACHE.computeIfAbsent(faction, f -> RealmRules.section(f, "chains")
                .map(json -> CODEC.parse(JsonOps.INSTANCE, json)
                        .getOrThrow(m -> new IllegalStateException("realm_rules chains: " + m)))
                .orElse(DEFAULT));
    }

    /** 装备带来的战力倍数：每件装备加 gearPercent 个百分点，负数按零计。 */
    public double gearPower(int gear) {
        // Example: gearPercent 5 with 4 gear gives 1.0 + 4 * 5 / 100 = 1.2.
        return 1.0 + Math.max(0, gear) * gearPercent / 100.0;
    }
}
