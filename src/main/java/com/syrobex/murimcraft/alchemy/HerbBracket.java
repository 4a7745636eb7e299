package com.syrobex.murimcraft.alchemy;

import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * Where a herb found growing wild lands on the bracket ladder: distance from
 * spawn, qi-veins and extreme terrain push the declared weights upward, and a
 * near-spawn cap keeps the highest brackets away from spawn. Wild rolls never
 * yield bracket 0.
 */
public final class HerbBracket {

    /** Fraction of a bracket's weight moved one bracket up per climb step. */
    public static final double SHIFT = 0.3;

    public static final int MAX_DISTANCE_STEPS = 2;
    public static final double DISTANCE_PER_STEP = 1000.0;

    public static final double OLD_MIN_DISTANCE = 1500.0;

    /** The highest bracket that can roll near spawn. */
    public static final int NEAR_SPAWN_CAP = 3;

    private HerbBracket() {}

    /**
     * Climb steps for a position: one per {@link #DISTANCE_PER_STEP} blocks from
     * spawn, at most {@link #MAX_DISTANCE_STEPS}, plus one each for a qi-vein
     * and extreme terrain.
     */
    public static int steps(double distanceFromSpawn, boolean qiVein, boolean extreme) {
        // Integer division truncates: 2,500 blocks give 2 steps and 999 give 0. Negative distances
        // count as 0, and distance alone never adds more than 2 steps.
        int s = Math.min(MAX_DISTANCE_STEPS, (int) (Math.max(0, distanceFromSpawn) / DISTANCE_PER_STEP));
        return s + (qiVein ? 1 : 0) + (extreme ? 1 : 0);
    }

    /**
     * The per-bracket probabilities for a declared weight table: each step moves
     * {@link #SHIFT} of every bracket from 1 up to below the herb's max into the
     * next one, weight above the cap piles onto the cap, and the result is
     * normalised. With no weight at all, Wild is certain.
     */
    public static double[] odds(List<Integer> weights, int maxBracket, int steps, boolean nearSpawn) {
        // For example, a herb with max 5 near spawn caps at 3. A herb with max 2 caps at 2
        // everywhere.
        int cap = Math.min(maxBracket, nearSpawn ? NEAR_SPAWN_CAP : HerbAge.MAX);
        double[] w = new double[HerbAge.MAX + 1];
        // Missing entries stay 0, and entries beyond index 5 are ignored.
        for (int b = 0; b < w.length && b < weights.size(); b++) w[b] = weights.get(b);
        for (int s = 0; s < steps; s++) {
            // Working on a copy means each step reads the weights from before the step. Without
            // it, weight moved into b+1 would move again within the same step.
            double[] next = w.clone();
            // Bracket 0 never shifts, and nothing is pushed past maxBracket. For example,
            // [0,10,0,...] after one step gives 7 at Wild and 3 at Hundred.
            for (int b = 1; b < Math.min(maxBracket, HerbAge.MAX); b++) {
                double moved = w[b] * SHIFT;
                next[b] -= moved;
                next[b + 1] += moved;
            }
            w = next;
        }
        // The cap is applied after all the shifting, so the weight climbs freely and is then
        // folded down onto the cap.
        for (int b = cap + 1; b < w.length; b++) {
            w[cap] += w[b];
            w[b] = 0;
        }
        double sum = 0;
        for (double x : w) sum += x;
        // This happens only when every weight is zero. Brackets 0..5 are then all 0 except Wild at
        // 1.
        if (sum <= 0) {
            w[HerbAge.WILD] = 1;
            return w;
        }
        for (int b = 0; b < w.length; b++) w[b] /= sum;
        return w;
    }

    /** A weighted roll over {@link #odds}; never below Wild. */
    public static int roll(List<Integer> weights, int maxBracket, int steps, boolean nearSpawn, RandomSource random) {
        double[] p = odds(weights, maxBracket, steps, nearSpawn);
        double r = random.nextDouble();
        for (int b = 0; b < p.length; b++) {
            r -= p[b];
            // The p[b] > 0 check skips brackets with no chance. A hit on bracket 0 is lifted to
            // Wild.
            if (r < 0 && p[b] > 0) return Math.max(HerbAge.WILD, b);
        }
        // rounding left r just above zero: take the highest bracket with any chance
        for (int b = p.length - 1; b > 0; b--) {
            if (p[b] > 0) return b;
        }
        return HerbAge.WILD;
    }
}
