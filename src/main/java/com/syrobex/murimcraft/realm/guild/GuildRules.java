/*
 * Holds one faction's guild trading rules, decoded from the faction's "guild" section of the realm
 * rules JSON, with a default for every field that is left out. `of` fetches that section through
 * `RealmRules.section`, parses it with `CODEC` and caches the result per faction. The nested
 * `Goods`, `Raid` and `Steward` records each bring their own codec, and `Raid` and `Steward` also
 * bring defaults. `goodsOf` maps an item back to the key of its goods entry.
 */
package com.syrobex.murimcraft.realm.guild;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.realm.HoldingTier;
import com.syrobex.murimcraft.realm.RealmRules;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public record GuildRules(HoldingTier marketTier, int cargoMax, int escorts, Map<String, Goods> goods, Raid raid,
        Steward steward, Optional<Identifier> wagon, int wagonHorses) {

    public enum Into { STORE, MATERIALS }

    public record Goods(String item, double price, int rations, String into) {
        static final Codec<Goods> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("item").forGetter(Goods::item),
                Codec.doubleRange(0d, 10000d).fieldOf("price").forGetter(Goods::price),
                Codec.intRange(0, 1000).optionalFieldOf("rations", 0).forGetter(Goods::rations),
                Codec.STRING.optionalFieldOf("into", "materials").forGetter(Goods::into)).apply(i, Goods::new));

        /**
         * Only the exact, case-sensitive string "store" selects `STORE`. Any other value, such as
         * "Store", a typo or the default "materials", falls to `MATERIALS`.
         */
        public Into target() {
            return "store".equals(into) ? Into.STORE : Into.MATERIALS;
        }
    }

    public record Raid(double perThousand, double wildPerThousand, double warPerThousand, double escortCut,
            double max, int ambushBandits, int ambushDelayTicks) {
        /**
         * Serves both as the per-field fallback inside `CODEC` and as the whole value when "raid"
         * is missing.
         */
        static final Raid DEFAULT = new Raid(0.04, 0.12, 0.08, 0.15, 0.6, 3, 100);
        /**
         * A partial object such as {"max": 0.3} yields `DEFAULT` with only `max` replaced. A value
         * outside its range, for example 1.5 for a [0,1] field, fails the parse rather than being
         * clamped.
         */
        static final Codec<Raid> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.doubleRange(0d, 1d).optionalFieldOf("per_1000", DEFAULT.perThousand).forGetter(Raid::perThousand),
                Codec.doubleRange(0d, 1d).optionalFieldOf("wild_per_1000", DEFAULT.wildPerThousand)
                        .forGetter(Raid::wildPerThousand),
                Codec.doubleRange(0d, 1d).optionalFieldOf("war_per_1000", DEFAULT.warPerThousand)
                        .forGetter(Raid::warPerThousand),
                Codec.doubleRange(0d, 1d).optionalFieldOf("escort_cut", DEFAULT.escortCut).forGetter(Raid::escortCut),
                Codec.doubleRange(0d, 1d).optionalFieldOf("max", DEFAULT.max).forGetter(Raid::max),
                Codec.intRange(0, 16).optionalFieldOf("ambush_bandits", DEFAULT.ambushBandits)
                        .forGetter(Raid::ambushBandits),
                Codec.intRange(0, 24000).optionalFieldOf("ambush_delay_ticks", DEFAULT.ambushDelayTicks)
                        .forGetter(Raid::ambushDelayTicks)).apply(i, Raid::new));
    }

    public record Steward(boolean enabled, int foodDays, int budgetPercent, int maxCaravans) {
        /**
         * Like `Raid.DEFAULT`, this fills both missing fields and a missing "steward" section.
         */
        static final Steward DEFAULT = new Steward(true, 3, 20, 2);
        static final Codec<Steward> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("enabled", DEFAULT.enabled).forGetter(Steward::enabled),
                Codec.intRange(0, 60).optionalFieldOf("food_days", DEFAULT.foodDays).forGetter(Steward::foodDays),
                Codec.intRange(0, 100).optionalFieldOf("budget_percent", DEFAULT.budgetPercent)
                        .forGetter(Steward::budgetPercent),
                Codec.intRange(0, 16).optionalFieldOf("max_caravans", DEFAULT.maxCaravans)
                        .forGetter(Steward::maxCaravans)).apply(i, Steward::new));
    }

    /**
     * Out-of-range values, such as cargo_max 0 or wagon_horses 5, make parsing fail. A missing
     * "wagon" gives an empty `Optional` rather than a default identifier.
     */
    public static final Codec<GuildRules> CODEC = RecordCodecBuilder.create(i -> i.group(
            HoldingTier.CODEC.optionalFieldOf("market_tier", HoldingTier.TOWN).forGetter(GuildRules::marketTier),
            Codec.intRange(1, 960).optionalFieldOf("cargo_max", 640).forGetter(GuildRules::cargoMax),
            Codec.intRange(0, 8).optionalFieldOf("escorts", 2).forGetter(GuildRules::escorts),
            Codec.unboundedMap(Codec.STRING, Goods.CODEC).optionalFieldOf("goods", Map.of())
                    .forGetter(GuildRules::goods),
            Raid.CODEC.optionalFieldOf("raid", Raid.DEFAULT).forGetter(GuildRules::raid),
            Steward.CODEC.optionalFieldOf("steward", Steward.DEFAULT).forGetter(GuildRules::steward),
            Identifier.CODEC.optionalFieldOf("wagon").forGetter(GuildRules::wagon),
            Codec.intRange(1, 4).optionalFieldOf("wagon_horses", 2).forGetter(GuildRules::wagonHorses)).apply(i,
                    GuildRules::new));

    /**
     * Decoding an empty object yields every default. This must stay below `CODEC`, because static
     * fields initialise in textual order and `CODEC` would still be null here otherwise.
     */
    public static final GuildRules NONE = CODEC.parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow();

    private static final Map<String, GuildRules> CACHE = new ConcurrentHashMap<>();

    // Parsed once per faction; factions without a "guild" section get the defaults.
    public static GuildRules of(String faction) {
        // If parsing throws, `computeIfAbsent` rethrows and records nothing, so the next call for
        // that faction parses again. A null faction throws because `ConcurrentHashMap` rejects
        // null keys.
        return CACHE.computeIfAbsent(faction, f -> RealmRules.section(f, "guild")
                .map(j -> CODEC.parse(JsonOps.INSTANCE, j)
                        .getOrThrow(m -> new IllegalStateException("realm_rules guild: " + m)))
                .orElse(NONE));
    }

    // Key of the goods entry trading the given item, or null if none does.
    public String goodsOf(String item) {
        // This is a linear scan. If two entries trade the same item, the key returned depends on
        // the iteration order of the `Map.copyOf` map, which is unspecified.
        for (Map.Entry<String, Goods> e : goods.entrySet()) {
            if (e.getValue().item().equals(item)) {
                return e.getKey();
            }
        }
        return null;
    }

    public GuildRules {
        // Leaves the record holding an unmodifiable map, so neither callers nor the source map can
        // change `goods` afterwards. `Map.copyOf` throws on null keys or values.
        goods = Map.copyOf(goods);
    }
}
