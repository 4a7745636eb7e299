package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Set;

/**
 * An alchemist's progress as a pure value. Career points decide the rank, while per-recipe
 * familiarity improves the brews themselves.
 */
public record AlchemistMastery(
        int points,
        Set<String> known,
        Map<String, Integer> familiarity,
        /** The best grade each recipe has reached; a missing recipe reads as -1 (never). Optional
         *  in saves. */
        Map<String, Integer> best,
        /** Natures discovered through brewing. Optional in saves. */
        Set<String> natures,
        /** Canon stage bits collected. Optional in saves. */
        int canon) {

    /**
     * Only points and canon are given here; the shorter constructors default the rest to empty.
     */
    public static final AlchemistMastery EMPTY = new AlchemistMastery(0, Set.of(), Map.of(), Map.of(), Set.of(), 0);

    /** Recipes every alchemist knows from the start. */
    public static final java.util.Set<String> STARTER = java.util.Set.of("qi_gathering_pill", "detox_pill");

    /** The ranks, reached by points. */
    public static final int APPRENTICE = 0, REFINER = 1, ALCHEMIST = 2, GRAND = 3, KING = 4;

    /** Points needed for each rank. */
    private static final int[] RANK_POINTS = {0, 50, 200, 600, 1500};
    public static final int MAX_FAMILIARITY = 10;

    /** Bonus per familiarity level; full familiarity gives +25%. */
    public static final float FAMILIARITY_STEP = 0.025f;

    /** Chance of a grand yield. */
    public static final float GRAND_YIELD_CHANCE = 0.10f;

    /** Points needed for a patterned brew: the King threshold. */
    public static final int PATTERN_POINTS = RANK_POINTS[KING];
    /** A qualifying brew is patterned when its roll is below this. */
    public static final float PATTERN_CHANCE = 0.1f;
    /** Whether a grade-3 brew by an alchemist with at least {@link #PATTERN_POINTS} rolls a
     *  pattern. */
    public static boolean patterned(int grade, int points, float roll) {
        return grade == 3 && points >= PATTERN_POINTS && roll < PATTERN_CHANCE;
    }

    /** All canon stage bits set. */
    public static final int CANON_ALL = 31;
    /** Adds a canon stage bit. */
    public AlchemistMastery withCanon(int bit) {
        return new AlchemistMastery(points, known, familiarity, best, natures, canon | bit);
    }
    /** Whether all canon stage bits are set. */
    public boolean canonComplete() {
        // Only the low five bits count, so stray higher bits from withCanon do not block
        // completion. They would, however, fail the save codec's 0..31 range.
        return (canon & 0x1F) == CANON_ALL;
    }

    /** Bonus points for the first successful brew of a recipe. */
    public static final int FIRST_BREW_POINTS = 10;
    /** Points for a failed brew. */
    public static final int FAILURE_POINTS = 1;

    /** Points per grade, multiplied by the recipe tier. */
    private static final int[] GRADE_POINTS = {1, 2, 3, 5, 5};

    // Shorter constructors default the remaining fields to empty.
    public AlchemistMastery(int points, Set<String> known, Map<String, Integer> familiarity) {
        this(points, known, familiarity, Map.of(), Set.of(), 0);
    }

    public AlchemistMastery(int points, Set<String> known, Map<String, Integer> familiarity,
                            Map<String, Integer> best) {
        this(points, known, familiarity, best, Set.of(), 0);
    }

    public AlchemistMastery(int points, Set<String> known, Map<String, Integer> familiarity,
                            Map<String, Integer> best, Set<String> natures) {
        this(points, known, familiarity, best, natures, 0);
    }

    public AlchemistMastery {
        known = Set.copyOf(known);
        familiarity = Map.copyOf(familiarity);
        best = Map.copyOf(best);
        // Set.copyOf and Map.copyOf make the collections immutable and discard the LinkedHashSet
        // order built by learn, discover and the codec. They also throw on null elements, keys or
        // values, so a null in any collection fails construction.
        natures = Set.copyOf(natures);
    }

    /** The rank for a point total — the top rank the total reaches. */
    public static int rankFor(int points) {
        int rank = APPRENTICE;
        for (int r = 1; r < RANK_POINTS.length; r++) {
            // The loop has no break because RANK_POINTS is ascending and the last threshold
            // reached wins. For example, 700 points gives GRAND. Negative totals stay at
            // APPRENTICE.
            if (points >= RANK_POINTS[r]) rank = r;
        }
        return rank;
    }

    /** Points needed for a rank, clamped to the valid ranks. */
    public static int pointsFor(int rank) {
        return RANK_POINTS[Math.clamp(rank, APPRENTICE, KING)];
    }

    public int rank() { return rankFor(points); }

    /** Lang key for a rank name. */
    public static String rankKey(int rank) {
        return "murimcraft.alchemist.rank." + Math.clamp(rank, APPRENTICE, KING);
    }

    public boolean knows(String recipe) { return STARTER.contains(recipe) || known.contains(recipe); }

    public AlchemistMastery learn(String recipe) {
        // Starter recipes are never added to known, so they stay implicit and are not saved.
        if (knows(recipe)) return this;
        java.util.Set<String> next = new java.util.LinkedHashSet<>(known);
        next.add(recipe);
        return new AlchemistMastery(points, next, familiarity, best, natures, canon);
    }

    public int familiarityOf(String recipe) { return familiarity.getOrDefault(recipe, 0); }

    /** The bonus from a recipe's familiarity. */
    public float familiarityBonus(String recipe) {
        // Familiarity above MAX_FAMILIARITY adds nothing, so the bonus tops out at 10 * 0.025 =
        // 0.25.
        return Math.min(familiarityOf(recipe), MAX_FAMILIARITY) * FAMILIARITY_STEP;
    }

    /** Bonus from career points, capped at 25% (reached at 1500 points). */
    public float masteryBonus() {
        // The bonus grows linearly and reaches the 0.25 cap at 1500 points, for example 600 / 6000
        // = 0.10.
        return Math.min(0.25f, points / 6000f);
    }

    /** Points for a brew: recipe tier times the grade's points, plus {@link #FIRST_BREW_POINTS}
     *  when the recipe was never brewed; {@link #FAILURE_POINTS} for a failure (grade below 0). */
    public int pointsForBrew(String recipe, int recipeTier, int grade) {
        if (grade < 0) return FAILURE_POINTS;
        // Grades above 4 score as grade 4 and tiers below 1 count as tier 1. For example, tier 3
        // at grade 2 gives 3 * 3 = 9, or 19 if the recipe was never brewed.
        int p = Math.max(1, recipeTier) * GRADE_POINTS[Math.clamp(grade, 0, 4)];
        // A first brew is detected by zero familiarity, not by a missing best grade. Familiarity
        // is only raised after the points are computed, so the bonus applies once.
        return familiarityOf(recipe) == 0 ? p + FIRST_BREW_POINTS : p;
    }

    /** The best grade reached for a recipe, -1 if never. */
    public int bestOf(String recipe) { return best.getOrDefault(recipe, -1); }

    /** The state after one brew: points added and, on success, familiarity +1 (capped) and the
     *  best grade raised to the brewed grade. */
    public AlchemistMastery afterBrew(String recipe, int recipeTier, int grade) {
        return afterBrew(recipe, recipeTier, grade, 1f);
    }

    /** The same, with the points scaled by {@code pointScale}; a success still earns at least one
     *  point. */
    public AlchemistMastery afterBrew(String recipe, int recipeTier, int grade, float pointScale) {
        // A success earns at least one point even when pointScale rounds the value to zero, for
        // example 2 points times 0.2 gives 0 and becomes 1. A failure can still earn 0 when it is
        // scaled down.
        int added = Math.max(grade < 0 ? 0 : 1, Math.round(pointsForBrew(recipe, recipeTier, grade) * pointScale));
        java.util.Map<String, Integer> fam = new java.util.LinkedHashMap<>(familiarity);
        java.util.Map<String, Integer> top = new java.util.LinkedHashMap<>(best);
        if (grade >= 0) {
            fam.put(recipe, Math.min(MAX_FAMILIARITY, familiarityOf(recipe) + 1));
            // Best is capped at 4 to stay within the codec's intRange(0, 4). A worse brew never
            // lowers it.
            top.put(recipe, Math.max(bestOf(recipe), Math.min(grade, 4)));
        }
        return new AlchemistMastery(
                (int) Math.min(1_000_000L, (long) points + added), known, fam, top, natures, canon);
    }

    /** Sets the points total directly, clamped to 0..1,000,000. */
    public AlchemistMastery withPoints(int next) {
        return new AlchemistMastery(Math.clamp(next, 0, 1_000_000), known, familiarity, best, natures, canon);
    }

    /** Has a nature already been discovered? */
    public boolean discovered(String nature) { return natures.contains(nature); }

    /** Adds the brewed natures to the discovered ones and grants {@code pointsEach} per new one.
     *  Returns this same instance when none are new. */
    public AlchemistMastery discover(java.util.Collection<String> brewed, int pointsEach) {
        java.util.Set<String> next = new java.util.LinkedHashSet<>(natures);
        int fresh = 0;
        for (String n : brewed) if (next.add(n)) fresh++;
        // Returning the same instance lets AlchemistAttachments.update see equal values and skip
        // the write.
        if (fresh == 0) return this;
        return new AlchemistMastery(
                (int) Math.min(1_000_000L, (long) points + (long) fresh * pointsEach),
                known, familiarity, best, next, canon);
    }

    // --- persistence ----------------------------------------------------------------------------

    /** Save format; every field is optional with an empty default, so older saves load. */
    public static final MapCodec<AlchemistMastery> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(0, 1_000_000).optionalFieldOf("points", 0).forGetter(AlchemistMastery::points),
            // Stored as a list to keep the order.
            Codec.STRING.listOf().optionalFieldOf("known", java.util.List.of())
                    .<Set<String>>xmap(java.util.LinkedHashSet::new, java.util.List::copyOf)
                    .forGetter(AlchemistMastery::known),
            Codec.unboundedMap(Codec.STRING, Codec.intRange(0, MAX_FAMILIARITY))
                    .optionalFieldOf("familiarity", java.util.Map.of())
                    .forGetter(AlchemistMastery::familiarity),
            Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 4))
                    .optionalFieldOf("best", java.util.Map.of())
                    .forGetter(AlchemistMastery::best),
            Codec.STRING.listOf().optionalFieldOf("natures", java.util.List.of())
                    .<Set<String>>xmap(java.util.LinkedHashSet::new, java.util.List::copyOf)
                    .forGetter(AlchemistMastery::natures),
            // Canon bits, 0..31.
            Codec.intRange(0, CANON_ALL).optionalFieldOf("canon", 0).forGetter(AlchemistMastery::canon)
    ).apply(i, (p, k, f, b, n, c) -> new AlchemistMastery(p, k, f, b, n, c)));

    /** {@link #MAP_CODEC} as a plain codec. */
    public static final Codec<AlchemistMastery> CODEC = MAP_CODEC.codec();
}
