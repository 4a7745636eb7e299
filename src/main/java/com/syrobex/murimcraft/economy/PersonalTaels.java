/*
 * Holds the datapack-defined rules for personal taels and decodes them: item trades that villagers
 * buy or sell for taels, the mission reward formula, and the treasury withdrawal limits. The
 * codecs bound every number at load time, so values outside those ranges fail to decode. get
 * fetches the single default registry entry and falls back to NONE when that entry is absent.
 */
package com.syrobex.murimcraft.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;

/**
 * The personal-taels rules, loaded from a datapack registry: who buys and sells what for taels, what a
 * mission pays per realm, and the daily limits on drawing taels from a realm's treasury.
 */
public record PersonalTaels(List<Buy> buys, int missionBase, int missionPerRealm, int withdrawStep,
                            int freePerDay, int maxPerDay, int loyaltyCost, List<Sell> sells) {

    /** What {@code who} will pay {@code taels} for {@code count} of {@code item}, {@code uses} times. */
    public record Buy(List<String> who, Identifier item, int count, int taels, int uses) {
        /**
         * Every field is bounded to 1..64; uses may be omitted and then defaults to 8, while who,
         * item, count and taels are required.
         */
        static final Codec<Buy> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.string(1, 48).listOf().fieldOf("who").forGetter(Buy::who),
                Identifier.CODEC.fieldOf("item").forGetter(Buy::item),
                Codec.intRange(1, 64).fieldOf("count").forGetter(Buy::count),
                Codec.intRange(1, 64).fieldOf("taels").forGetter(Buy::taels),
                Codec.intRange(1, 64).optionalFieldOf("uses", 8).forGetter(Buy::uses)
        ).apply(i, Buy::new)));
    }

    /** What {@code who} will sell for taels, limited to villagers of the listed faction(s). */
    public record Sell(List<String> who, List<Identifier> factions, Identifier item,
                       int count, int taels, int uses) {
        /**
         * Unlike Buy, count and uses default to 1 when omitted; taels stays required and bounded
         * to 1..64.
         */
        static final Codec<Sell> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.string(1, 48).listOf().fieldOf("who").forGetter(Sell::who),
                // Empty means any faction.
                Identifier.CODEC.listOf().optionalFieldOf("factions", List.of())
                        .forGetter(Sell::factions),
                Identifier.CODEC.fieldOf("item").forGetter(Sell::item),
                Codec.intRange(1, 64).optionalFieldOf("count", 1).forGetter(Sell::count),
                Codec.intRange(1, 64).fieldOf("taels").forGetter(Sell::taels),
                Codec.intRange(1, 64).optionalFieldOf("uses", 1).forGetter(Sell::uses)
        ).apply(i, Sell::new)));
    }

    /**
     * Fallback when the registry has no default entry: with maxPerDay 0 and a step of 100, every
     * withdrawal check 0 + 100 > 0 fails with LIMIT, and there are no trades and no mission pay.
     */
    public static final PersonalTaels NONE =
            new PersonalTaels(List.of(), 0, 0, 100, 0, 0, 0, List.of());

    /**
     * withdraw_step starts at 1 while the other limits start at 0; only sells may be omitted.
     */
    public static final Codec<PersonalTaels> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Buy.CODEC.listOf().fieldOf("buys").forGetter(PersonalTaels::buys),
            Codec.intRange(0, 10000).fieldOf("mission_base").forGetter(PersonalTaels::missionBase),
            Codec.intRange(0, 10000).fieldOf("mission_per_realm").forGetter(PersonalTaels::missionPerRealm),
            Codec.intRange(1, 100000).fieldOf("withdraw_step").forGetter(PersonalTaels::withdrawStep),
            Codec.intRange(0, 1_000_000).fieldOf("free_per_day").forGetter(PersonalTaels::freePerDay),
            Codec.intRange(0, 1_000_000).fieldOf("max_per_day").forGetter(PersonalTaels::maxPerDay),
            Codec.intRange(0, 100).fieldOf("loyalty_cost").forGetter(PersonalTaels::loyaltyCost),
            Sell.CODEC.listOf().optionalFieldOf("sells", List.of()).forGetter(PersonalTaels::sells)
    ).apply(i, PersonalTaels::new)));

    public static PersonalTaels get(RegistryAccess access) {
        // lookupOrThrow throws if the registry itself is missing; only a missing default entry
        // yields null here.
        PersonalTaels rules = access.lookupOrThrow(MurimRegistries.PERSONAL_TAELS)
                .getValue(MurimRegistries.DEFAULT_PERSONAL_TAELS);
        return rules == null ? NONE : rules;
    }

    public int missionTaels(int realm) {
        // Negative realms count as 0; for example base 50, per-realm 20 and realm 3 give 50 + 20 ×
        // 3 = 110.
        return missionBase + missionPerRealm * Math.max(0, realm);
    }
}
