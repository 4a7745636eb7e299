package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A player's herbalist mastery: harvesting points and the species met. The tier (0 to 3) follows
 * from the points, or is bought from a herbalist ({@link HerbalistTeaching}).
 */
public record HerbalistMastery(int points, Set<String> species) {

    /** Points each tier needs, by tier. */
    static final int[] TIER_POINTS = {0, 100, 300, 800};
    /**
     * Follows the table: 4 entries give tiers 0 to 3, and a new entry raises the highest tier.
     */
    public static final int MAX_TIER = TIER_POINTS.length - 1;

    public static final HerbalistMastery EMPTY = new HerbalistMastery(0, Set.of());

    public HerbalistMastery {
        // Runs on every construction, decoding included. Set.copyOf makes the set unmodifiable and
        // rejects null ids; its iteration order is unspecified.
        points = Math.clamp(points, 0, 1_000_000);
        species = Set.copyOf(species);
    }

    /**
     * Species are stored as a list; duplicates fold away on reading, and missing fields read as 0
     * and empty.
     */
    public static final MapCodec<HerbalistMastery> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("points", 0).forGetter(HerbalistMastery::points),
            Codec.STRING.listOf().xmap(l -> (Set<String>) new LinkedHashSet<>(l), s -> java.util.List.copyOf(s))
                    .optionalFieldOf("species", Set.of()).forGetter(HerbalistMastery::species)
    ).apply(i, HerbalistMastery::new));
    public static final Codec<HerbalistMastery> CODEC = MAP_CODEC.codec();

    /** The tier the points reach. */
    public int tier() {
        // 99 points give tier 0, 299 give tier 1, 300 give tier 2, and 800 or more give tier 3.
        int t = 0;
        while (t < MAX_TIER && points >= TIER_POINTS[t + 1]) t++;
        return t;
    }

    /** Whether this species was harvested before. */
    public boolean knows(String id) {
        return species.contains(id);
    }

    public HerbalistMastery withSpecies(String id) {
        // species is unmodifiable, so a copy is grown. Adding a known id gives an equal mastery,
        // which update then skips.
        Set<String> next = new LinkedHashSet<>(species);
        next.add(id);
        return new HerbalistMastery(points, next);
    }

    /** Adds {@code gained} points. */
    public HerbalistMastery withPoints(int gained) {
        // Summed as long so a large gain cannot overflow: 999,990 plus 50 stops at 1,000,000. A
        // negative gain lowers the points, never below 0.
        return new HerbalistMastery((int) Math.min(1_000_000L, (long) points + gained), species);
    }

    /** Raises the points to what {@code tier} needs; never lowers them. */
    public HerbalistMastery withTier(int tier) {
        // withTier(2) takes 150 points to 300 and leaves 500 alone; tiers out of range are clamped
        // first.
        return new HerbalistMastery(Math.max(points, TIER_POINTS[Math.clamp(tier, 0, MAX_TIER)]), species);
    }

    /** Points a harvest earns: more for a rarer herb and an older plant. */
    public static int harvestPoints(int herbTier, int bracket) {
        // Herb tier 3 at bracket 2 earns 3 × 3 = 9; tier 0 counts as 1 and a negative bracket as
        // 0.
        return Math.max(1, herbTier) * (1 + Math.max(0, bracket));
    }

    /** Whether a harvester of {@code tier} takes seeds from this herb: it must have seeds and be within reach. */
    public static boolean coversSeeds(int tier, Herb herb) {
        // Reaches one tier up: a tier 1 harvester takes seeds from herbs of tier 2 or lower.
        return herb.seed().isPresent() && tier + 1 >= herb.tier();
    }

    /** How much nearer a harvester of {@code tier} may come before a guardian notices. */
    public static int noticeReduction(int tier) {
        // Tier 3 gives 6 blocks; a negative tier gives 0.
        return 2 * Math.max(0, tier);
    }
}
