package com.syrobex.murimcraft.spy;

/**
 * The impostor model: one parameter, cover, from which the risk of being
 * caught or noticed is derived.
 *
 * <p>Pure data and pure functions. {@link #roll} hashes a caller-chosen
 * (id, step) pair, so every outcome is deterministic.
 */
public final class SpyModel {
    private SpyModel() {}

    /** What one probe of an impostor produces, ordered by severity. */
    public enum Verdict {
        CLEAR, NOTICED, CAUGHT;

        public boolean caught() {
            return this == CAUGHT;
        }

        public boolean seen() {
            return this != CLEAR;
        }
    }

    /** Per-probe caught risk in permille (0..1000). {@code cover} is the
     *  impostor's 0..100 grade; more watchers raise the risk, and being
     *  exposed triples it. */
    public static int risk(int cover, int watchers, boolean exposed) {
        // Cover is clamped to 0..100 and negative watchers count as none. For example, cover 60
        // with 2 watchers gives 40 * 3 / 5 = 24 permille, or 72 when exposed.
        int base = (100 - clamp(cover)) * (1 + Math.max(0, watchers)) / 5;
        return Math.min(1000, exposed ? base * 3 : base);
    }

    /** Permille chance of being at least noticed: three times the risk,
     *  capped at 1000. */
    public static int notice(int risk) {
        // A risk of 24 gives a notice band of 72: rolls 0..23 are CAUGHT, 24..71 NOTICED, and the
        // rest CLEAR.
        return Math.min(1000, Math.max(0, risk) * 3);
    }

    /** One roll: below the risk is CAUGHT, below the notice band NOTICED,
     *  otherwise CLEAR. */
    public static Verdict judge(String id, long step, int risk) {
        // floorMod keeps r within 0..999 for negative hashes. The same (id, step) always gives the
        // same verdict, so callers must vary step to get fresh rolls.
        int r = (int) Math.floorMod(roll(id, step), 1000L);
        if (r < risk) return Verdict.CAUGHT;
        if (r < notice(risk)) return Verdict.NOTICED;
        return Verdict.CLEAR;
    }

    public static boolean caught(String id, long step, int risk) {
        return judge(id, step, risk).caught();
    }

    /** A deterministic 64-bit hash of (id, step) — SplittableRandom's
     *  gamma mix. */
    public static long roll(String id, long step) {
        // The id enters only through hashCode, so two ids with equal hashes roll identically.
        long z = id.hashCode() * 0x9e3779b97f4a7c15L + step;
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    public static int clamp(int cover) {
        return Math.max(0, Math.min(100, cover));
    }

    /** Rounds a value to the nearest multiple of {@code band}; a band of
     *  zero or less leaves it unchanged. */
    public static long band(long amount, long band) {
        // For example, band(1234, 100) is 1200 and band(1250, 100) is 1300, since Math.round
        // rounds halves up.
        return band <= 0 ? amount : Math.round((double) amount / band) * band;
    }
}
