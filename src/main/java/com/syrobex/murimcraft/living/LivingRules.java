/*
 * Decodes the datapack's daily-living numbers into one record tree and fetches the live copy. The
 * top-level codec reads eight fields, six of them nested records, each with its own codec. Most
 * numeric fields pass an inclusive range check, and a few fall back to a default when absent. The
 * outer codec also hands DataCodecs.strict a check on the length of the bigu list. get resolves
 * the single entry under MurimRegistries.DEFAULT_LIVING_RULES and returns null rather than
 * failing, so callers keep their own defaults.
 */
package com.syrobex.murimcraft.living;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.List;

import net.minecraft.core.RegistryAccess;

import org.jspecify.annotations.Nullable;

/**
 * The datapackable numbers of daily living, folded into one record: one
 * codec and one registry lookup.
 */
public record LivingRules(
        List<Float> bigu,
        float meditateHunger,
        Temperature temperature,
        Jobs jobs,
        Own own,
        Market market,
        Escort escort,
        Court court) {

    /**
     * Number of realms. The bigu list must hold exactly this many entries, and the realm-valued
     * fields below accept 0 to 9, one index per entry.
     */
    public static final int REALMS = 10;

    /**
     * Temperature tuning. comfort alone is read as an unbounded float; every other field is
     * bounded by its codec.
     */
    public record Temperature(
            float comfort,
            float mortalHalf,
            float perRealm,
            float fireCold,
            float waterHeat,
            float qiPerSecond,
            int qiRealmMax,
            float compatStep,
            float corePull) {
        /**
         * Ranges are inclusive, so a qi_per_second of 10 decodes and 10.5 fails. compat_step and
         * core_pull may be omitted and then take 0.3 and 0.05. The floor of 0.01 on compat_step
         * keeps it above zero even when set explicitly.
         */
        public static final Codec<Temperature> CODEC = DataCodecs.strict(
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.FLOAT.fieldOf("comfort").forGetter(Temperature::comfort),
                        Codec.floatRange(0, 2).fieldOf("mortal_half").forGetter(Temperature::mortalHalf),
                        Codec.floatRange(0, 1).fieldOf("per_realm").forGetter(Temperature::perRealm),
                        Codec.floatRange(0, 2).fieldOf("fire_cold").forGetter(Temperature::fireCold),
                        Codec.floatRange(0, 2).fieldOf("water_heat").forGetter(Temperature::waterHeat),
                        Codec.floatRange(0, 10).fieldOf("qi_per_second")
                                .forGetter(Temperature::qiPerSecond),
                        Codec.intRange(0, 9).fieldOf("qi_realm_max")
                                .forGetter(Temperature::qiRealmMax),
                        Codec.floatRange(0.01f, 2).optionalFieldOf("compat_step", 0.3f)
                                .forGetter(Temperature::compatStep),
                        Codec.floatRange(0, 1).optionalFieldOf("core_pull", 0.05f)
                                .forGetter(Temperature::corePull))
                        .apply(i, Temperature::new)));
    }

    /**
     * Job tuning: a step count from 1 to 7200, one pay field per JobKind, then standing and the
     * cart hire share and fee.
     */
    public record Jobs(int steps, int guardTaels, int cookTaels, int teaTaels, int porterTaels, int escortTaels, int standing, float cartHire, int cartFee) {
        /**
         * All nine fields use fieldOf, so a datapack missing any of them fails to decode. Each
         * tael field is capped at 10000 and cart_fee at 100000.
         */
        public static final Codec<Jobs> CODEC = DataCodecs.strict(
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.intRange(1, 7200).fieldOf("steps").forGetter(Jobs::steps),
                        Codec.intRange(0, 10000).fieldOf("guard_taels").forGetter(Jobs::guardTaels),
                        Codec.intRange(0, 10000).fieldOf("cook_taels").forGetter(Jobs::cookTaels),
                        Codec.intRange(0, 10000).fieldOf("tea_taels").forGetter(Jobs::teaTaels),
                        Codec.intRange(0, 10000).fieldOf("porter_taels").forGetter(Jobs::porterTaels),
                        Codec.intRange(0, 10000).fieldOf("escort_taels").forGetter(Jobs::escortTaels),
                        Codec.intRange(0, 100).fieldOf("standing").forGetter(Jobs::standing),
                        Codec.floatRange(0, 1).fieldOf("cart_hire").forGetter(Jobs::cartHire),
                        Codec.intRange(0, 100000).fieldOf("cart_fee").forGetter(Jobs::cartFee)).apply(i, Jobs::new)));

        /** taels by kind — the one place a job names its pay. */
        public int taels(JobKind kind) {
            // The switch expression has no default, so it must name every JobKind. Adding a kind
            // means adding a case here, a pay field and a codec entry, and it also widens
            // LordSeat.JOBS and with it the seat's jobs bar.
            return switch (kind) {
                case GUARD -> guardTaels;
                case COOK -> cookTaels;
                case TEA -> teaTaels;
                case PORTER -> porterTaels;
                case ESCORT -> escortTaels;
            };
        }
    }

    /** Owning property and the lord seat's bars. */
    public record Own(
            int lotPrice,
            int maxStaff,
            int incomePerStaff,
            int lordPrice,
            int incomeDays,
            int guildRank,
            int guilds,
            int realm,
            int quests,
            int defendDays,
            int usurpDays,
            int usurpGuild) {
        /**
         * All twelve fields are required. income_days, guilds, quests, defend_days and usurp_days
         * start at 1, while the rest may be 0, and realm shares the 0 to 9 span of realm indices.
         * LordOffer reads guilds, income_days, quests and realm as seat bars, and guild_rank as
         * the lowest guild rank that counts.
         */
        public static final Codec<Own> CODEC = DataCodecs.strict(
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.intRange(0, 1_000_000).fieldOf("lot_price").forGetter(Own::lotPrice),
                        Codec.intRange(0, 64).fieldOf("max_staff").forGetter(Own::maxStaff),
                        Codec.intRange(0, 100_000).fieldOf("income_per_staff")
                                .forGetter(Own::incomePerStaff),
                        Codec.intRange(0, 10_000_000).fieldOf("lord_price")
                                .forGetter(Own::lordPrice),
                        Codec.intRange(1, 1000).fieldOf("income_days").forGetter(Own::incomeDays),
                        Codec.intRange(0, 16).fieldOf("guild_rank").forGetter(Own::guildRank),
                        Codec.intRange(1, 16).fieldOf("guilds").forGetter(Own::guilds),
                        Codec.intRange(0, 9).fieldOf("realm").forGetter(Own::realm),
                        Codec.intRange(1, 16).fieldOf("quests").forGetter(Own::quests),
                        Codec.intRange(1, 1000).fieldOf("defend_days").forGetter(Own::defendDays),
                        Codec.intRange(1, 1000).fieldOf("usurp_days").forGetter(Own::usurpDays),
                        Codec.intRange(0, 10_000).fieldOf("usurp_guild")
                                .forGetter(Own::usurpGuild)).apply(i, Own::new)));
    }

    /** The market's price band and how robberies shock it. */
    public record Market(
            float robberyShock,
            float shockCap,
            int stallPeriod,
            float bandSpan) {
        /**
         * All four fields are required. shock_cap starts at 1 while robbery_shock may be 0, and
         * stall_period must be at least 1.
         */
        public static final Codec<Market> CODEC = DataCodecs.strict(
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.floatRange(0, 2).fieldOf("robbery_shock")
                                .forGetter(Market::robberyShock),
                        Codec.floatRange(1, 5).fieldOf("shock_cap").forGetter(Market::shockCap),
                        Codec.intRange(1, 24000).fieldOf("stall_period")
                                .forGetter(Market::stallPeriod),
                        Codec.floatRange(0, 1).fieldOf("band_span").forGetter(Market::bandSpan))
                        .apply(i, Market::new)));
    }

    /** The caravan's risks and fees. */
    public record Escort(
            float roadRisk,
            float wildRisk,
            float warRisk,
            int foundFee,
            int famousAt,
            float insurance) {
        /**
         * The three risks and insurance are fractions from 0 to 1. famous_at starts at 1, so it is
         * never zero.
         */
        public static final Codec<Escort> CODEC = DataCodecs.strict(
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.floatRange(0, 1).fieldOf("road_risk").forGetter(Escort::roadRisk),
                        Codec.floatRange(0, 1).fieldOf("wild_risk").forGetter(Escort::wildRisk),
                        Codec.floatRange(0, 1).fieldOf("war_risk").forGetter(Escort::warRisk),
                        Codec.intRange(0, 1_000_000).fieldOf("found_fee")
                                .forGetter(Escort::foundFee),
                        Codec.intRange(1, 10_000).fieldOf("famous_at")
                                .forGetter(Escort::famousAt),
                        Codec.floatRange(0, 1).fieldOf("insurance").forGetter(Escort::insurance))
                        .apply(i, Escort::new)));
    }

    /** The city court: tax, guard and collector caps, and the taxman's reach. */
    public record Court(int tax, int guards, int collectors, int radius) {
        /**
         * radius is bounded to 8 through 256; guards and collectors are capped at 32 and 8.
         */
        public static final Codec<Court> CODEC = DataCodecs.strict(
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.intRange(0, 100_000).fieldOf("tax").forGetter(Court::tax),
                        Codec.intRange(0, 32).fieldOf("guards").forGetter(Court::guards),
                        Codec.intRange(0, 8).fieldOf("collectors")
                                .forGetter(Court::collectors),
                        Codec.intRange(8, 256).fieldOf("radius").forGetter(Court::radius))
                        .apply(i, Court::new)));
    }

    /**
     * Each nested record is decoded by its own codec, so an out-of-range value in any of them
     * makes the whole decode report an error. The last argument is the check given to
     * DataCodecs.strict: it yields null when bigu holds exactly REALMS entries and the message
     * otherwise, so a nine-entry list produces the message. The bigu entries themselves carry no
     * range.
     */
    public static final Codec<LivingRules> CODEC = DataCodecs.strict(
            RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.FLOAT.listOf().fieldOf("bigu").forGetter(LivingRules::bigu),
                    Codec.floatRange(0, 1).fieldOf("meditate_hunger")
                            .forGetter(LivingRules::meditateHunger),
                    Temperature.CODEC.fieldOf("temperature").forGetter(LivingRules::temperature),
                    Jobs.CODEC.fieldOf("jobs").forGetter(LivingRules::jobs),
                    Own.CODEC.fieldOf("own").forGetter(LivingRules::own),
                    Market.CODEC.fieldOf("market").forGetter(LivingRules::market),
                    Escort.CODEC.fieldOf("escort").forGetter(LivingRules::escort),
                    Court.CODEC.fieldOf("court").forGetter(LivingRules::court))
                    .apply(i, LivingRules::new)),
            r -> r.bigu().size() == REALMS ? null : "bigu needs 10 realms");

    /** The live rules; null when no access or no registry — callers
     *  fall back to their code defaults. */
    public static @Nullable LivingRules get(@Nullable RegistryAccess access) {
        // A null access short-circuits to null, so callers need no check of their own.
        if (access == null) return null;
        // lookup is empty when the registry is absent. getValue can yield null when the default
        // key has no entry, and Optional.map turns that into an empty Optional. Both cases
        // therefore end as null.
        return access.lookup(MurimRegistries.LIVING_RULES)
                .map(r -> r.getValue(MurimRegistries.DEFAULT_LIVING_RULES))
                .orElse(null);
    }
}
