package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.List;

/**
 * How quests scale with merit: bands keyed by merit multiply an errand's distance, count and reward, and give the
 * chance that a posting is sent to an enemy site instead of the holding's own surroundings.
 */
public final class QuestScaling {
    /**
     * Static helpers only.
     */
    private QuestScaling() {
    }

    /** One rung — `merit` is the first value this band covers. */
    public record Band(int merit, double distance, double count, double reward, double enemy, int maxDistance) {
        /**
         * Only `merit` is required; a band with just a floor scales nothing and sends no postings
         * to enemies.
         */
        static final Codec<Band> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("merit").forGetter(Band::merit),
                Codec.doubleRange(0.0, 100.0).optionalFieldOf("distance", 1.0).forGetter(Band::distance),
                Codec.doubleRange(0.0, 100.0).optionalFieldOf("count", 1.0).forGetter(Band::count),
                Codec.doubleRange(0.0, 100.0).optionalFieldOf("reward", 1.0).forGetter(Band::reward),
                Codec.doubleRange(0.0, 1.0).optionalFieldOf("enemy", 0.0).forGetter(Band::enemy),
                Codec.intRange(0, 30_000).optionalFieldOf("max_distance", 0).forGetter(Band::maxDistance)
        ).apply(i, Band::new));
        /** The identity rung — no merit floor, no scale, no enemies (the unconfigured band). */
        static final Band FLAT = new Band(0, 1, 1, 1, 0, 0);
    }

    /**
     * `bands` (sorted here by merit); `enemy_reach` is the farthest an enemy site may be from the holding;
     * `enemy_offset` moves the errand's ground away from the site's middle; `enemy_reward` multiplies an enemy
     * errand's reward.
     */
    public record Rules(List<Band> bands, int enemyReach, int enemyOffset, double enemyReward) {
        public static final Codec<Rules> CODEC = RecordCodecBuilder.create(i -> i.group(
                Band.CODEC.listOf().optionalFieldOf("bands", List.of()).forGetter(Rules::bands),
                Codec.intRange(0, 30_000).optionalFieldOf("enemy_reach", 2_000).forGetter(Rules::enemyReach),
                Codec.intRange(0, 512).optionalFieldOf("enemy_offset", 24).forGetter(Rules::enemyOffset),
                Codec.doubleRange(0.0, 100.0).optionalFieldOf("enemy_reward", 1.5).forGetter(Rules::enemyReward)
        ).apply(i, Rules::new));
        /** The flat chart — what an unconfigured doctrine means, and the codec default. */
        public static final Rules FLAT = new Rules(List.of(), 2_000, 24, 1.5);

        public Rules {
            // Sorting on construction lets band() take the last reached floor; bands with equal
            // floors keep their given order, so the later one wins.
            bands = bands.stream().sorted(Comparator.comparingInt(Band::merit)).toList();
        }
    }

    /** The active band for `merit` — the highest whose floor it has reached, else the identity rung. */
    public static Band band(Rules rules, int merit) {
        // Merit below every floor, or an empty band list, falls back to the identity rung.
        Band out = Band.FLAT;
        for (Band b : rules.bands()) {
            if (merit >= b.merit()) out = b; // ascending: the last floor reached is the active rung
        }
        return out;
    }

    /** `base` radius scaled (rounded, `0` stays `0`), capped at `max_distance` when set. */
    public static int distance(Rules rules, int merit, int base) {
        Band b = band(rules, merit);
        // Negative bases become 0; e.g. base 100 at scale 1.25 gives 125, then max_distance 80
        // caps it to 80.
        int d = (int) Math.round(Math.max(0, base) * b.distance());
        return b.maxDistance() > 0 ? Math.min(d, b.maxDistance()) : d;
    }

    /** `base` count × the band's count scale, CLAMPED to [1, 64] — the errand must stay doable. */
    public static int count(Rules rules, int merit, int base) {
        // Base below 1 counts as 1; e.g. base 40 at scale 2.0 gives 80, clamped to 64, and scale 0
        // still yields 1.
        return Math.clamp(Math.round(Math.max(1, base) * band(rules, merit).count()), 1, 64);
    }

    /** A reward scaled by the band — an enemy errand pays `enemy_reward` on top; silver is not carried over. */
    public static QuestReward reward(Rules rules, int merit, QuestReward base, boolean war) {
        // Band and enemy factors multiply: reward 2.0 with enemy_reward 1.5 gives k 3.0, so 10
        // merit pays 30.
        double k = band(rules, merit).reward() * (war ? rules.enemyReward() : 1.0);
        // Uses the three-argument constructor, so silver is always 0 in the result.
        return new QuestReward((int) Math.round(base.merit() * k),
                (int) Math.round(base.emeralds() * k), (int) Math.round(base.taels() * k));
    }

    /** The band's share of postings sent to enemy sites at this merit. */
    public static double enemyShare(Rules rules, int merit) {
        return band(rules, merit).enemy();
    }

    /** Does the `roll` (in [0,1)) send the posting to an enemy site? A zero share never does. */
    public static boolean intoEnemy(Rules rules, int merit, double roll) {
        // Strict less-than: a share of 1.0 always passes for any roll in [0,1), a share of 0 never
        // does.
        return roll < enemyShare(rules, merit);
    }

    /** A unit double in [0,1) derived from a seed (SplitMix64 mixing). */
    public static double roll(long seed) {
        // The same seed always yields the same roll, so a posting's destination is reproducible.
        long z = seed + 0x9e3779b97f4a7c15L;
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        z ^= (z >>> 31);
        // The top 53 bits times 2^-53 give a value in [0,1) with full double precision.
        return (z >>> 11) * 0x1.0p-53;
    }

    /** One enemy site: where it stands, its name, and whether it is at war. */
    public record Site(int x, int z, String name, boolean atWar) {}

    /** Where a posting sends you and what it calls the place — NAMED, or empty for an ordinary destination. */
    public record Place(int x, int z, String name, boolean enemy) {
        /** Straight-line distance from the given point. */
        public int distanceFrom(int hx, int hz) {
            // Only x and z count; height is ignored.
            return (int) Math.round(Math.hypot(x - hx, z - hz));
        }
    }

    /**
     * The whole destination roll: if the roll picks an enemy errand, the nearest enemy site within `enemy_reach`
     * (sites at war preferred) offset by `enemy_offset` along `angle`; otherwise the band-scaled `base` distance
     * from the holding along `angle`.
     */
    public static Place place(Rules rules, int merit, int hx, int hz, int base, double angle, double roll,
                              List<Site> enemies) {
        if (intoEnemy(rules, merit, roll)) {
            Site best = null;
            // Compared in squared distance to avoid square roots; the cast keeps the square from
            // overflowing int.
            double reach = (double) rules.enemyReach() * rules.enemyReach();
            double bestD = Double.MAX_VALUE;
            for (Site s : enemies) {
                double d = (double) (s.x() - hx) * (s.x() - hx) + (double) (s.z() - hz) * (s.z() - hz);
                // Sites exactly at the reach still count.
                if (d > reach) continue;
                // Sites not at war are penalized so any site at war within reach wins.
                double key = d + (s.atWar() ? 0 : 4.0 * reach);
                // With the 4× reach penalty, any at-war site scores below any peaceful one, since
                // squared distances never exceed reach.
                if (key < bestD) { bestD = key; best = s; }
            }
            // No enemy in reach falls through to an ordinary destination, so an enemy roll does
            // not guarantee an enemy place.
            if (best != null) {
                int off = rules.enemyOffset();
                return new Place(best.x() + (int) Math.round(Math.cos(angle) * off),
                        best.z() + (int) Math.round(Math.sin(angle) * off), best.name(), true);
            }
        }
        // Ordinary postings get band-scaled distance; enemy postings use only the fixed offset
        // from the site.
        int d = distance(rules, merit, base);
        return new Place(hx + (int) Math.round(Math.cos(angle) * d),
                hz + (int) Math.round(Math.sin(angle) * d), "", false);
    }
}
