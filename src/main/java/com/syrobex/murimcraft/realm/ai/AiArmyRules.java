/*
 * Decodes a faction's army settings from the "army" section of its rules file into an immutable
 * record, filling each missing key with the codec's default. The first call of `of` for a faction
 * reads and parses that section through RealmAiRules.section and keeps the result in a static map,
 * so later calls reuse it. A section with a value out of range makes `of` throw
 * IllegalStateException instead of falling back.
 */
package com.syrobex.murimcraft.realm.ai;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Army policy, read from the {@code army} section of {@code realm_ai/<faction>.json}.
 * Falls back to {@link #DEFAULT} when the section is absent. Cached per faction.
 */
public record AiArmyRules(String unit, double needRatio, double warShare, double threatShare, int minBatch,
        int maxBatch) {
    /**
     * Ranges are checked when decoding, not clamped. A need_ratio above 100, a share above 1 or a
     * batch size of 0 makes parsing fail.
     */
    public static final Codec<AiArmyRules> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("unit", "infantry").forGetter(AiArmyRules::unit),
            Codec.doubleRange(0.0, 100.0).optionalFieldOf("need_ratio", 1.3)
                    .forGetter(AiArmyRules::needRatio),
            Codec.doubleRange(0.0, 1.0).optionalFieldOf("war_share", 0.6)
                    .forGetter(AiArmyRules::warShare),
            Codec.doubleRange(0.0, 1.0).optionalFieldOf("threat_share", 0.35)
                    .forGetter(AiArmyRules::threatShare),
            Codec.intRange(1, 100000).optionalFieldOf("min_batch", 5)
                    .forGetter(AiArmyRules::minBatch),
            Codec.intRange(1, 100000).optionalFieldOf("max_batch", 60)
                    .forGetter(AiArmyRules::maxBatch))
            .apply(i, AiArmyRules::new));

    /**
     * Decoding an empty JSON object yields every field's default, so the defaults are written only
     * once, in CODEC.
     */
    public static final AiArmyRules DEFAULT = CODEC.parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow();

    private static final Map<String, AiArmyRules> CACHE = new ConcurrentHashMap<>();

    public static AiArmyRules of(String faction) {
        // computeIfAbsent on a ConcurrentHashMap runs the loader at most once per key at a time,
        // and if the loader throws, nothing is stored and the next call tries again. Entries are
        // keyed by the exact faction string, so "ns:name" and "name" are cached separately even
        // though both read the same file.
        return CACHE.computeIfAbsent(faction,
                f -> RealmAiRules.section(f, "army")
                        .map(j -> CODEC.parse(JsonOps.INSTANCE, j)
                                .getOrThrow(m -> new IllegalStateException("realm_ai army: " + m)))
                        .orElse(DEFAULT));
    }
}
