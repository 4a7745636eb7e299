/*
 * Resolves and applies per-faction realm event numbers: what each outcome of each event costs or
 * grants, how famine weight shifts with food stock, whether relief is affordable, and the caravan
 * settings. of decodes the events section of a faction's realm rules once and caches it, with
 * DEFAULT as the fallback. impact looks up an outcome, and apply then writes it to a holding and
 * treasury while clamping at current stocks.
 */
package com.syrobex.murimcraft.realm;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 国家事件数值。
 *
 * 两层：每个事件各个结局的得失（impacts），
 * 和共有的事件物理——饥荒（famine）与商队（caravans）。
 * 可由 realm_rules 的 events 节按势力覆写，缺省取 DEFAULT。
 */
public record EventRules(Map<String, Map<String, EventRules.Impact>> impacts, EventRules.Famine famine,
                         EventRules.Caravans caravans) {

    /** 一次事件结局的得失：人口、忠诚、粮食、银两与进度挫折。 */
    public record Impact(int people, int loyalty, int food, int taels, int setback) {
        public static final Impact NONE = new Impact(0, 0, 0, 0, 0);

        public static final Codec<Impact> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("people", 0).forGetter(Impact::people),
                Codec.INT.optionalFieldOf("loyalty", 0).forGetter(Impact::loyalty),
                Codec.INT.optionalFieldOf("food", 0).forGetter(Impact::food),
                Codec.INT.optionalFieldOf("taels", 0).forGetter(Impact::taels),
                Codec.intRange(0, 100).optionalFieldOf("setback", 0).forGetter(Impact::setback)
        ).apply(i, Impact::new));

        /**
         * Record equality compares all five fields, so any nonzero field makes this false.
         */
        public boolean none() {
            return equals(NONE);
        }
    }

    /**
     * 饥荒权重：存粮够 stockedDays 天时按 stockedPercent 计，
     * 不足 dryDays 天时按 dryPercent 计；reliefRations 是赈济所需的粮数。
     */
    public record Famine(int stockedDays, int stockedPercent,
                         int dryDays, int dryPercent, int reliefRations) {
        public static final Codec<Famine> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 1000).optionalFieldOf("stocked_days", 5)
                        .forGetter(Famine::stockedDays),
                Codec.intRange(0, 10000).optionalFieldOf("stocked_percent", 0)
                        .forGetter(Famine::stockedPercent),
                Codec.intRange(0, 1000).optionalFieldOf("dry_days", 1)
                        .forGetter(Famine::dryDays),
                Codec.intRange(0, 10000).optionalFieldOf("dry_percent", 300)
                        .forGetter(Famine::dryPercent),
                Codec.intRange(0, 100000).optionalFieldOf("relief_rations", 24)
                        .forGetter(Famine::reliefRations)
        ).apply(i, Famine::new));
    }

    /** 商队参数：范围、银两、遭劫时的忠诚损失。 */
    public record Caravans(int reach, int premiumTaels,
                           int supplyTaels, int robbedLoyalty) {
        public static final Codec<Caravans> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 100000).optionalFieldOf("reach", 256)
                        .forGetter(Caravans::reach),
                Codec.intRange(0, 100000).optionalFieldOf("premium_taels", 150)
                        .forGetter(Caravans::premiumTaels),
                Codec.intRange(0, 100000).optionalFieldOf("supply_taels", 30)
                        .forGetter(Caravans::supplyTaels),
                Codec.intRange(0, 100).optionalFieldOf("robbed_loyalty", 4)
                        .forGetter(Caravans::robbedLoyalty)
        ).apply(i, Caravans::new));
    }

    /**
     * The fallback Famine and Caravans values repeat the per-field defaults, so a missing section
     * and an empty one decode the same.
     */
    public static final Codec<EventRules> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Impact.CODEC))
                    .optionalFieldOf("impacts", Map.of())
                    .forGetter(EventRules::impacts),
            Famine.CODEC.optionalFieldOf("famine", new Famine(5, 0, 1, 300, 24))
                    .forGetter(EventRules::famine),
            Caravans.CODEC.optionalFieldOf("caravans", new Caravans(256, 150, 30, 4))
                    .forGetter(EventRules::caravans)
    ).apply(i, EventRules::new));

    public static final EventRules DEFAULT =
            CODEC.parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow();

    private static final Map<String, EventRules> CACHE = new ConcurrentHashMap<>();

    /** 按势力解析事件数值，无覆写时取 DEFAULT。 */
    public static EventRules of(String faction) {
        // A malformed section throws IllegalStateException and is not cached, so the next call
        // retries.
        return CACHE.computeIfAbsent(faction, f -> RealmRules.section(f, "events")
                .map(json -> CODEC.parse(JsonOps.INSTANCE, json)
                        .getOrThrow(m -> new IllegalStateException("realm_rules events: " + m)))
                .orElse(DEFAULT));
    }

    /** 某事件某结局的得失；没有此项即为 NONE。 */
    public Impact impact(String event, String outcome) {
        // A missing event and a missing outcome both fall back to NONE.
        return impacts.getOrDefault(event, Map.of()).getOrDefault(outcome, Impact.NONE);
    }

    /** 按存粮可吃的天数调整饥荒的权重；eatenMilli 是每日消耗。 */
    public int famineWeight(int base, long foodMilli, long eatenMilli) {
        // Example with stockedDays 5, dryDays 1 and eatenMilli 2000: food under 2000 gives base *
        // dryPercent / 100, which is triple at 300. Food from 2000 up to 9999 gives base. Food of
        // 10000 or more gives base * stockedPercent / 100, which is 0 by default. With eatenMilli
        // at or below 0, the stocked rule always applies.
        if (base <= 0) return 0;
        if (eatenMilli > 0 && foodMilli < famine.stockedDays * eatenMilli) {
            return foodMilli < famine.dryDays * eatenMilli
                    ? base * famine.dryPercent / 100 : base;
        }
        return base * famine.stockedPercent / 100;
    }

    /** 存粮是否足以赈济。 */
    public boolean relief(long foodMilli) {
        // reliefRations counts whole rations, so it is scaled by 1000 to compare with foodMilli;
        // 24 needs at least 24000. A reliefRations of 0 disables relief.
        return famine.reliefRations > 0 && foodMilli >= famine.reliefRations * 1000L;
    }

    /**
     * 把得失施加到领地与国库上：人口不减到负，忠诚夹在 0..100，
     * 粮食与银两不扣过存量。返回实际的得失。
     */
    public static Impact apply(Holding h, Treasury t, Impact impact) {
        // A loss cannot exceed the current population; for example, population 30 with an impact
        // of -50 applies -30.
        int people = Math.max(-h.population, impact.people());
        h.population += people;
        // Only the change that survives the 0..100 clamp is applied; loyalty 95 with +10 clamps to
        // 100, so the applied change is +5.
        int loyalty = Math.clamp(h.loyalty + impact.loyalty(), 0, 100) - h.loyalty;
        h.loyalty += loyalty;
        long food = impact.food() * 1000L;
        // Food losses are capped at the current stock, while gains are never capped.
        if (food < 0) food = Math.max(food, -t.foodMilli());
        t.changeFood(food);
        long taels = impact.taels() * 1000L;
        if (taels >= 0) t.addTaels(taels);
        else taels = -t.payTaels(-taels);
        // Dividing by 1000 truncates toward zero, so a food loss capped at 2500 milli reports -2.
        return new Impact(people, loyalty, (int) (food / 1000), (int) (taels / 1000), impact.setback());
    }
}
