package com.syrobex.murimcraft.realm.quest;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.realm.HoldingTier;
import com.syrobex.murimcraft.realm.RealmRules;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * A faction's quest doctrine as DATA — how many errands the board hangs at once, how long they last, and which
 * things it asks of each holding tier.
 *
 * <p>Codecs own every default (absent section → the defaults) and every bound, and the parsed instance is cached
 * per faction.
 */
public record QuestRules(int maxActive, int expireTicks, int cooldownTicks,
                         int arriveRadius, int holdingRadius, int killArea, int fetchDropRadius,
                         int escortLost, int defendRadius,
                         Map<HoldingTier, List<Sample>> offers, QuestScaling.Rules scaling, RealmNeeds.Rules needs,
                         QuestPostings.Rules posting) {
    /** One askable thing of one tier (`item` empty for the item-less types). */
    public record Sample(QuestType type, int distance, int count, Optional<Identifier> item, QuestReward reward) {
        /**
         * The reward fields are read from the sample's own object, beside type, distance and
         * count; `item` is not checked against the type here.
         */
        static final Codec<Sample> CODEC = RecordCodecBuilder.create(i -> i.group(
                QuestType.CODEC.fieldOf("type").forGetter(Sample::type),
                Codec.intRange(0, 30_000).optionalFieldOf("distance", 0).forGetter(Sample::distance),
                Codec.intRange(1, 64).optionalFieldOf("count", 1).forGetter(Sample::count),
                Identifier.CODEC.optionalFieldOf("item").forGetter(Sample::item),
                QuestReward.MAP_CODEC.forGetter(Sample::reward)
        ).apply(i, Sample::new));
    }

    /**
     * Out-of-range values fail the parse rather than being clamped; expire_ticks is at least 20,
     * one second of ticks.
     */
    public static final Codec<QuestRules> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 16).optionalFieldOf("max_active", 3).forGetter(QuestRules::maxActive),
            Codec.intRange(20, Integer.MAX_VALUE).optionalFieldOf("expire_ticks", 48_000).forGetter(QuestRules::expireTicks),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("cooldown_ticks", 12_000).forGetter(QuestRules::cooldownTicks),
            Codec.intRange(1, 256).optionalFieldOf("arrive_radius", 8).forGetter(QuestRules::arriveRadius),
            Codec.intRange(1, 512).optionalFieldOf("holding_radius", 24).forGetter(QuestRules::holdingRadius),
            Codec.intRange(1, 512).optionalFieldOf("kill_area", 48).forGetter(QuestRules::killArea),
            Codec.intRange(1, 128).optionalFieldOf("fetch_drop_radius", 24).forGetter(QuestRules::fetchDropRadius),
            Codec.intRange(4, 256).optionalFieldOf("escort_lost", 48).forGetter(QuestRules::escortLost),
            Codec.intRange(1, 256).optionalFieldOf("defend_radius", 24).forGetter(QuestRules::defendRadius),
            Codec.unboundedMap(HoldingTier.CODEC, Sample.CODEC.listOf()).optionalFieldOf("offers", Map.of()).forGetter(QuestRules::offers),
            QuestScaling.Rules.CODEC.optionalFieldOf("scaling", QuestScaling.Rules.FLAT).forGetter(QuestRules::scaling),
            RealmNeeds.Rules.CODEC.optionalFieldOf("needs", RealmNeeds.Rules.NONE).forGetter(QuestRules::needs),
            QuestPostings.Rules.CODEC.optionalFieldOf("posting", QuestPostings.Rules.DEFAULT).forGetter(QuestRules::posting)
    ).apply(i, QuestRules::new));
    /**
     * Built by parsing an empty object, so NONE always matches the codec's defaults and cannot
     * drift from them.
     */
    public static final QuestRules NONE = CODEC.parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow();

    /**
     * Keyed by faction name; entries are never evicted, so a changed rules section is not reread
     * once cached.
     */
    private static final Map<String, QuestRules> CACHE = new ConcurrentHashMap<>();

    /**
     * Copying here also rejects null keys or values, and covers the codec path as well as direct
     * construction.
     */
    public QuestRules { offers = Map.copyOf(offers); } // immutable by contract, enforced

    /** This faction's parsed quest section (absent → {@link #NONE}); cached — call freely on the path. */
    public static QuestRules of(String faction) {
        // A bad section throws from inside computeIfAbsent, so nothing is cached and the next call
        // parses and throws again.
        return CACHE.computeIfAbsent(faction, f -> RealmRules.section(f, "quests")
                .map(j -> CODEC.parse(JsonOps.INSTANCE, j).getOrThrow(m -> new IllegalStateException("realm_rules quests: " + m)))
                .orElse(NONE));
    }

    /** This tier's board offers (empty when none are configured). */
    public List<Sample> offers(HoldingTier tier) { return offers.getOrDefault(tier, List.of()); }
}
