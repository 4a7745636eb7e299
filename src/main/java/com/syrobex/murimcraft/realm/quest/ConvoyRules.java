/*
 * Per-faction convoy settings read from the "convoy" section of realm rules: pay mode, wagon cart
 * type, horse count, cargo list, ambush size and timing, and a saved bonus. Missing fields take
 * codec defaults, and DEFAULT is what an empty JSON object decodes to. of caches each faction on
 * first use, so a later change to that faction's rules is not seen. A malformed section throws
 * IllegalStateException from of.
 */
package com.syrobex.murimcraft.realm.quest;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.entity.cart.CartType;
import com.syrobex.murimcraft.realm.RealmRules;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;

public record ConvoyRules(Pay pay, Identifier wagon, int horses, Map<String, Integer> cargo,
                          int ambush, double ambushAt, double savedBonus) {
    /// 报酬方式；默认只给声望（MERIT）。
    public enum Pay implements StringRepresentable {
        /**
         * MONEY_AND_MERIT makes both money() and merit() true.
         */
        MERIT, MONEY, MONEY_AND_MERIT;

        static final Codec<Pay> CODEC = StringRepresentable.fromEnum(Pay::values);

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public boolean money() {
            return this != MERIT;
        }

        public boolean merit() {
            return this != MONEY;
        }
    }

    /**
     * Out-of-range values fail the parse rather than being clamped; e.g. horses 5 or ambush_at 1.2
     * are rejected.
     */
    public static final Codec<ConvoyRules> CODEC = RecordCodecBuilder.create(i -> i.group(
            Pay.CODEC.optionalFieldOf("pay", Pay.MERIT).forGetter(ConvoyRules::pay),
            Identifier.CODEC.optionalFieldOf("wagon", CartType.ARMOURED_ID).forGetter(ConvoyRules::wagon),
            Codec.intRange(1, 4).optionalFieldOf("horses", 4).forGetter(ConvoyRules::horses),
            Codec.unboundedMap(Codec.STRING, Codec.intRange(1, 100_000))
                    .optionalFieldOf("cargo", Map.of("minecraft:iron_ingot", 64)).forGetter(ConvoyRules::cargo),
            Codec.intRange(0, 16).optionalFieldOf("ambush", 4).forGetter(ConvoyRules::ambush),
            Codec.doubleRange(0.0, 1.0).optionalFieldOf("ambush_at", 0.5).forGetter(ConvoyRules::ambushAt),
            Codec.doubleRange(1.0, 10.0).optionalFieldOf("saved_bonus", 1.5).forGetter(ConvoyRules::savedBonus)
    ).apply(i, ConvoyRules::new));

    /**
     * An empty object gives all defaults: merit pay, armoured wagon, 4 horses, 64 iron ingots, 4
     * ambushers at 0.5 and bonus 1.5. Every field is optional, so getOrThrow does not fail here.
     */
    public static final ConvoyRules DEFAULT = CODEC.parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow();
    private static final Map<String, ConvoyRules> CACHE = new ConcurrentHashMap<>();

    /// 货单做不可变拷贝。
    public ConvoyRules {
        // Map.copyOf throws on null keys or values.
        cargo = Map.copyOf(cargo);
    }

    public static ConvoyRules of(String faction) {
        // ConcurrentHashMap.computeIfAbsent runs the parse at most once per faction; factions
        // without a section share DEFAULT. If the parse throws, nothing is stored, so the next
        // call tries again.
        return CACHE.computeIfAbsent(faction, f ->
                RealmRules.section(f, "convoy").map(json -> CODEC.parse(JsonOps.INSTANCE, json)
                        .getOrThrow(m -> new IllegalStateException("realm_rules convoy: " + m))).orElse(DEFAULT));
    }

    public int total() {
        // Sum of all cargo counts; the default list gives 64.
        return cargo.values().stream().mapToInt(Integer::intValue).sum();
    }
}
