/*
 * Holds the tuning for divine weapon forging: time windows, fold, jealousy and property settings,
 * skin lists and several scalar limits. Nested records each carry their own bounded codec. `get`
 * reads the murimcraft:default entry from the data-pack registry and falls back to `FALLBACK` when
 * that entry is absent.
 */
package com.syrobex.murimcraft.forge.divine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * 신병 단조 설정. 데이터팩 레지스트리에서 읽고, 없으면 내장 값을 쓴다.
 */
public record DivineForging(
        Hours hours,
        Folds folds,
        Jealousy jealousy,
        Map<String, Property> properties,
        Map<String, List<String>> skins,
        int polish,
        float pillar,
        int recheck,
        int nameMax,
        int quenchRange) {

    /**
     * All six values are ticks within a day, bounded to 0–23999 by the codec.
     */
    public record Hours(int startFrom, int startUntil, int quenchFrom, int quenchUntil, int dawnFrom, int dawnUntil) {
        static final Codec<Hours> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 23999).fieldOf("start_from").forGetter(Hours::startFrom),
                Codec.intRange(0, 23999).fieldOf("start_until").forGetter(Hours::startUntil),
                Codec.intRange(0, 23999).fieldOf("quench_from").forGetter(Hours::quenchFrom),
                Codec.intRange(0, 23999).fieldOf("quench_until").forGetter(Hours::quenchUntil),
                Codec.intRange(0, 23999).fieldOf("dawn_from").forGetter(Hours::dawnFrom),
                Codec.intRange(0, 23999).fieldOf("dawn_until").forGetter(Hours::dawnUntil)
        ).apply(i, Hours::new)));
        /**
         * In the default dawn pair, from (22800) is larger than until (1000).
         */
        public static final Hours DEFAULT = new Hours(12500, 17000, 17500, 19500, 22800, 1000);
    }

    public record Folds(int count, float radius, float beat, int charge, int callEvery) {
        static final Codec<Folds> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 12).fieldOf("count").forGetter(Folds::count),
                Codec.floatRange(2, 64).fieldOf("radius").forGetter(Folds::radius),
                DataCodecs.UNIT.fieldOf("beat").forGetter(Folds::beat),
                Codec.intRange(20, 2400).fieldOf("charge").forGetter(Folds::charge),
                Codec.intRange(20, 6000).fieldOf("call_every").forGetter(Folds::callEvery)
        ).apply(i, Folds::new)));
        /**
         * Each default lies inside its codec range, for example charge 160 within 20–2400 and
         * call_every 240 within 20–6000.
         */
        public static final Folds DEFAULT = new Folds(5, 16, 0.5f, 160, 240);
    }

    public record Jealousy(float strikesPer, float damage, float hold, int integrity) {
        static final Codec<Jealousy> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(1, 16).fieldOf("strikes_per").forGetter(Jealousy::strikesPer),
                Codec.floatRange(0, 40).fieldOf("damage").forGetter(Jealousy::damage),
                Codec.floatRange(1, 8).fieldOf("hold").forGetter(Jealousy::hold),
                Codec.intRange(1, 12).fieldOf("integrity").forGetter(Jealousy::integrity)
        ).apply(i, Jealousy::new)));
        /**
         * The defaults are 4 strikes_per, 4 damage, 3 hold and 3 integrity, all inside the codec
         * bounds.
         */
        public static final Jealousy DEFAULT = new Jealousy(4, 4, 3, 3);
    }

    public record Property(List<String> unlock, Map<String, Float> params, int order) {
        static final Codec<Property> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.string(1, 24).listOf(1, 4).fieldOf("unlock").forGetter(Property::unlock),
                Codec.unboundedMap(Codec.STRING, Codec.FLOAT).optionalFieldOf("params", Map.of()).forGetter(Property::params),
                Codec.intRange(0, 99).optionalFieldOf("order", 50).forGetter(Property::order)
        ).apply(i, Property::new)));

        /** 파라미터 값, 없으면 fallback. */
        public float get(String key, float fallback) {
            Float v = params.get(key);
            // An absent key returns the fallback; a key that is present always wins, even if its
            // value is 0.
            return v == null ? fallback : v;
        }
    }

    /**
     * `properties` and `skins` are required, and every skin list needs one to sixteen entries. The
     * other fields are optional, and their defaults (3, 96, 100, 32, 24) match the scalars in
     * `FALLBACK`.
     */
    public static final Codec<DivineForging> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Hours.CODEC.optionalFieldOf("hours", Hours.DEFAULT).forGetter(DivineForging::hours),
            Folds.CODEC.optionalFieldOf("folds", Folds.DEFAULT).forGetter(DivineForging::folds),
            Jealousy.CODEC.optionalFieldOf("jealousy", Jealousy.DEFAULT).forGetter(DivineForging::jealousy),
            Codec.unboundedMap(Codec.string(1, 32), Property.CODEC).fieldOf("properties").forGetter(DivineForging::properties),
            Codec.unboundedMap(Codec.string(1, 32), Codec.string(1, 32).listOf(1, 16))
                    .fieldOf("skins").forGetter(DivineForging::skins),
            Codec.intRange(1, 16).optionalFieldOf("polish", 3).forGetter(DivineForging::polish),
            Codec.floatRange(32, 1024).optionalFieldOf("pillar", 96f).forGetter(DivineForging::pillar),
            Codec.intRange(5, 1200).optionalFieldOf("recheck", 100).forGetter(DivineForging::recheck),
            Codec.intRange(4, 48).optionalFieldOf("name_max", 32).forGetter(DivineForging::nameMax),
            Codec.intRange(4, 64).optionalFieldOf("quench_range", 24).forGetter(DivineForging::quenchRange)
    ).apply(i, DivineForging::new)));

    /**
     * This is the registry entry `get` looks up, murimcraft:default.
     */
    public static final ResourceKey<DivineForging> DEFAULT_KEY =
            ResourceKey.create(MurimRegistries.DIVINE_FORGING,
                    Identifier.fromNamespaceAndPath("murimcraft", "default"));

    /** 레지스트리에 기본 정의가 없을 때 쓰는 내장 값. */
    public static final DivineForging FALLBACK = new DivineForging(
            Hours.DEFAULT, Folds.DEFAULT, Jealousy.DEFAULT,
            Map.of("kindred_spirit", new Property(List.of("always"), Map.of("stage", 2f), 0)),
            Map.of("sword", List.of("plain"), "saber", List.of("plain"), "spear", List.of("plain"),
                    "mace", List.of("plain"), "hidden", List.of("plain")),
            3, 96f, 100, 32, 24);

    public static DivineForging get(RegistryAccess access) {
        // `FALLBACK` is returned both when the registry itself is missing and when it lacks the
        // default entry.
        return access.lookup(MurimRegistries.DIVINE_FORGING)
                .flatMap(r -> r.getOptional(DEFAULT_KEY))
                .orElse(FALLBACK);
    }

    /** 경로별 스킨 목록, 정의가 없으면 plain 하나. */
    public List<String> skinsOf(String path) {
        // A path with no entry, for example "axe", gets a list containing only "plain", never an
        // empty list.
        return skins.getOrDefault(path, List.of("plain"));
    }
}
