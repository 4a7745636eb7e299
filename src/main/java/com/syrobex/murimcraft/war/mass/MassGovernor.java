package com.syrobex.murimcraft.war.mass;

import java.util.Arrays;

/**
 * A budget for the mass simulation: it keeps a rolling mean of tick costs and
 * steps a cap on shown soldiers down while the mean runs over budget, and back
 * up after a longer spell under half the budget. Each step also shrinks the
 * active radius.
 */
public final class MassGovernor {

    /** The per-tick budget (ms) the mean is held to. */
    public static final double BUDGET_MS = 4.0;
    /** The sample window (ticks) — the mean is over the last this many. */
    public static final int WINDOW = 100;
    /** Ticks over budget before the cap lowers by a step. */
    public static final int OVER_TICKS = 100;
    /** Ticks under half budget before a step restores. */
    public static final int UNDER_TICKS = 600;
    /** The floor no demotion passes, unless the request is already below it. */
    public static final int FLOOR = 48;
    /** Steps the cap may fall by. */
    public static final int MAX_STEPS = 6;
    /** Multiplicative cut per step. */
    public static final double CUT = 0.75;
    /** How much the active radius shrinks per step. */
    public static final double RADIUS_STEP = 4.0;
    /** The smallest active radius. */
    public static final double RADIUS_FLOOR = 8.0;

    private final double[] ring = new double[WINDOW];
    private int n, at;
    private double sum;
    private int over, under;
    private int steps;

    /** One tick observed: its cost in milliseconds. */
    public void sample(double ms) {
        // Once the ring is full the oldest sample leaves the sum before the new one overwrites it.
        if (n == WINDOW) {
            sum -= ring[at];
        } else {
            n++;
        }
        ring[at] = ms;
        sum += ms;
        at = (at + 1) % WINDOW;
        double mean = mean();
        // No step changes until a full window of 100 samples exists.
        if (n >= WINDOW && mean > BUDGET_MS) {
            under = 0;
            // Steps cap at six; the over counter keeps rising but only a step resets it.
            if (++over >= OVER_TICKS && steps < MAX_STEPS) {
                steps++;
                over = 0;
            }
        } else if (n >= WINDOW && mean < BUDGET_MS / 2) {
            over = 0;
            if (++under >= UNDER_TICKS && steps > 0) {
                steps--;
                under = 0;
            }
        } else {
            over = 0;
            under = 0;
        }
    }

    public double mean() {
        return n == 0 ? 0 : sum / n;
    }

    public int steps() {
        return steps;
    }

    /** The effective cap for a requested count — the governor only ever pulls
     * it down. */
    public int cap(int rule) {
        if (steps == 0) {
            return rule;
        }
        // Example: rule 400 at two steps gives round(400 * 0.5625) = 225.
        int c = (int) Math.round(rule * Math.pow(CUT, steps));
        // Never below 48, unless the rule itself is smaller, and never above the rule.
        return Math.max(Math.min(rule, FLOOR), c);
    }

    /** The active radius this step: 24 down to {@link #RADIUS_FLOOR}. */
    public double activeNear() {
        // Four blocks per step: 24, 20, 16, 12, then held at 8 for steps four and up.
        return Math.max(RADIUS_FLOOR, 24.0 - RADIUS_STEP * steps);
    }

    public double activeFar() {
        return activeNear() + 8.0;
    }

    public void reset() {
        Arrays.fill(ring, 0);
        n = 0;
        at = 0;
        sum = 0;
        over = 0;
        under = 0;
        steps = 0;
    }
}
