/*
 * Describes one bandit placement rule decoded from data. Each number is range-checked by its own
 * field codec while RAW decodes, and CODEC then runs problem() to check how fields relate to each
 * other, turning any message into a decode error. The kind picks which optional block must be
 * present; the other blocks may still appear and are not checked. The with* methods build copies
 * without running problem(), so callers must keep each min at or below its max.
 */
package com.syrobex.murimcraft.faction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * One data-driven rule for where bandit patrols are placed. The {@code kind} decides which of the
 * {@code road}, {@code camp} or {@code edge} blocks the rule needs.
 */
public record BanditSiteRule
        (int order, BanditPatrols.Where kind, double chance, Identifier biomes,
         int minSize, int maxSize,
         int minPlayerDistance, int maxPlayerDistance,
         int minSettlementDistance,
         int minSpawnDistance, int cooldown,
         int regionCap, int reach,
         Optional<Road> road, Optional<Camp> camp, Optional<Edge> edge) {
    /** Road tiers a road site may use. */
    public record Road(int minTier, int maxTier) {
        /**
         * Both tiers default to the full 0..3 span, so an empty "road" block accepts every tier;
         * whether min is below max is checked in problem(), not here.
         */
        static final Codec<Road> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 3).optionalFieldOf("min_tier", 0).forGetter(Road::minTier),
                Codec.intRange(0, 3).optionalFieldOf("max_tier", 3).forGetter(Road::maxTier)
        ).apply(i, Road::new)));
    }

    /** The rim band around a camp site. */
    public record Camp(int rimMin, int rimMax) {
        /**
         * An omitted field falls back to a rim band of 14 to 22; values outside 0..64 fail
         * decoding.
         */
        static final Codec<Camp> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 64).optionalFieldOf("rim_min", 14).forGetter(Camp::rimMin),
                Codec.intRange(0, 64).optionalFieldOf("rim_max", 22).forGetter(Camp::rimMax)
        ).apply(i, Camp::new)));
    }

    /** Probe distance for a forest-edge site. */
    public record Edge(int probe) {
        static final Codec<Edge> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(2, 48).optionalFieldOf("probe", 12).forGetter(Edge::probe)
        ).apply(i, Edge::new)));
    }

    /**
     * Fields with no default (kind, chance, biomes, min_size, max_size) must appear. A value such
     * as chance 1.5 fails here, before problem() ever runs.
     */
    private static final Codec<BanditSiteRule> RAW = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(0, 100).optionalFieldOf("order", 0).forGetter(BanditSiteRule::order),
            DataCodecs.enumCodec(BanditPatrols.Where.class).fieldOf("kind").forGetter(BanditSiteRule::kind),
            Codec.doubleRange(0, 1).fieldOf("chance").forGetter(BanditSiteRule::chance),
            Identifier.CODEC.fieldOf("biomes").forGetter(BanditSiteRule::biomes),
            Codec.intRange(3, 8).fieldOf("min_size").forGetter(BanditSiteRule::minSize),
            Codec.intRange(3, 8).fieldOf("max_size").forGetter(BanditSiteRule::maxSize),
            Codec.intRange(0, 256).optionalFieldOf("min_player_distance", 32).forGetter(BanditSiteRule::minPlayerDistance),
            Codec.intRange(0, 256).optionalFieldOf("max_player_distance", 112).forGetter(BanditSiteRule::maxPlayerDistance),
            Codec.intRange(0, 4096).optionalFieldOf("min_settlement_distance", 0).forGetter(BanditSiteRule::minSettlementDistance),
            Codec.intRange(0, 4096).optionalFieldOf("min_spawn_distance", 0).forGetter(BanditSiteRule::minSpawnDistance),
            Codec.intRange(0, 1000000).optionalFieldOf("cooldown", 0).forGetter(BanditSiteRule::cooldown),
            Codec.intRange(1, 16).optionalFieldOf("region_cap", 1).forGetter(BanditSiteRule::regionCap),
            Codec.intRange(0, 128).optionalFieldOf("reach", 0).forGetter(BanditSiteRule::reach),
            Road.CODEC.optionalFieldOf("road").forGetter(BanditSiteRule::road),
            Camp.CODEC.optionalFieldOf("camp").forGetter(BanditSiteRule::camp),
            Edge.CODEC.optionalFieldOf("edge").forGetter(BanditSiteRule::edge)
    ).apply(i, BanditSiteRule::new)));
    /**
     * validate only runs on a record RAW decoded successfully, so problem() sees values already
     * inside their field ranges.
     */
    public static final Codec<BanditSiteRule> CODEC = RAW.validate(r -> {
        String problem = r.problem();
        return problem == null ? DataResult.success(r) : DataResult.error(() -> problem);
    });

    /** Null if the rule is consistent; otherwise a message naming the problem. */
    public String problem() {
        // Each size passes 3..8 on its own, so min_size 6 with max_size 4 decodes in RAW and is
        // rejected only here.
        if (minSize > maxSize) {
            return "min_size is above max_size";
        }
        // A rule giving only min_player_distance 200 fails here, because max_player_distance keeps
        // its default of 112.
        if (minPlayerDistance > maxPlayerDistance) {
            return "min_player_distance is above max_player_distance";
        }
        // The switch has no default branch, so a new Where constant without a case here stops this
        // from compiling.
        return switch (kind) {
            // Equal tiers pass, since only min_tier strictly above max_tier is rejected.
            case ROAD -> road.isEmpty() ? "a road rule needs a \"road\" block"
                    : road.get().minTier() > road.get().maxTier() ? "min_tier is above max_tier" : null;
            case CAMP -> camp.isEmpty() ? "a camp rule needs a \"camp\" block"
                    : camp.get().rimMin() > camp.get().rimMax() ? "rim_min is above rim_max" : null;
            // Edge has no pair of bounds to compare; Edge.CODEC already limits probe to 2..48.
            case FOREST_EDGE -> edge.isEmpty() ? "a forest_edge rule needs an \"edge\" block" : null;
        };
    }

    // Copies of this rule with one part changed.

    public BanditSiteRule withChance(double c) {
        // No check runs, so c outside 0..1 is kept as given.
        return new BanditSiteRule(order, kind, c, biomes, minSize, maxSize, minPlayerDistance,
                maxPlayerDistance, minSettlementDistance, minSpawnDistance, cooldown, regionCap, reach,
                road, camp, edge);
    }

    public BanditSiteRule withCooldown(int c) {
        return new BanditSiteRule(order, kind, chance, biomes, minSize, maxSize, minPlayerDistance,
                maxPlayerDistance, minSettlementDistance, minSpawnDistance, c, regionCap, reach,
                road, camp, edge);
    }

    public BanditSiteRule withCap(int c) {
        return new BanditSiteRule(order, kind, chance, biomes, minSize, maxSize, minPlayerDistance,
                maxPlayerDistance, minSettlementDistance, minSpawnDistance, cooldown, c, reach,
                road, camp, edge);
    }

    /**
     * Sets both player bounds in one call so they can change together without passing through an
     * out-of-order pair.
     */
    public BanditSiteRule withPlayerRange(int min, int max) {
        return new BanditSiteRule(order, kind, chance, biomes, minSize, maxSize, min, max,
                minSettlementDistance, minSpawnDistance, cooldown, regionCap, reach, road, camp, edge);
    }

    public BanditSiteRule withClearance(int settlement, int spawn) {
        return new BanditSiteRule(order, kind, chance, biomes, minSize, maxSize, minPlayerDistance,
                maxPlayerDistance, settlement, spawn, cooldown, regionCap, reach, road, camp, edge);
    }

    /**
     * Always stores a present camp block, whatever the kind, so a road or forest-edge rule can
     * carry one.
     */
    public BanditSiteRule withRim(int min, int max) {
        return new BanditSiteRule(order, kind, chance, biomes, minSize, maxSize, minPlayerDistance,
                maxPlayerDistance, minSettlementDistance, minSpawnDistance, cooldown, regionCap, reach,
                road, Optional.of(new Camp(min, max)), edge);
    }

    /**
     * Neither the 3..8 range nor the min and max order is enforced on this copy.
     */
    public BanditSiteRule withSize(int min, int max) {
        return new BanditSiteRule(order, kind, chance, biomes, min, max, minPlayerDistance,
                maxPlayerDistance, minSettlementDistance, minSpawnDistance, cooldown, regionCap, reach,
                road, camp, edge);
    }
}
