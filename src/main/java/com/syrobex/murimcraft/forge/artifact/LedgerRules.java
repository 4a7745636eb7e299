package com.syrobex.murimcraft.forge.artifact;

/**
 * The ledger's pure decisions.
 */
public final class LedgerRules {
    private LedgerRules() {}

    /**
     * What must be sacrificed to make a copy: any for the second copy, only
     * Mo Ye for the third, nothing from the fourth on.
     */
    public enum Sacrifice { ANY, MO_YE_ONLY, NONE }

    public record Terms(int copy, Sacrifice sacrifice, int heartMetals,
                        boolean famousMelted, long price, float jealousy) {}

    private static final int MAX_SAFE_SHIFT = 40;

    public static Terms terms(int copy, int d, long basePrice, float jealousyBase, float jealousyPerDivine) {
        // Copy numbers below 2 are treated as the second copy. The divine count is at least 1.
        int k = Math.max(2, copy);
        int divines = Math.max(1, d);
        // Price doubles per divine; the shift is capped.
        long price = basePrice << Math.min(MAX_SAFE_SHIFT, divines - 1);
        // The factor is 1 for the second copy, 2 for the third and 4 from the fourth on. So base
        // 100, d=3, copy 3 works out to 400 × 2 = 800.
        long factor = k == 2 ? 1 : k == 3 ? 2 : 4;
        float jealousy = jealousyBase + jealousyPerDivine * divines + (k - 2);
        Sacrifice sacrifice = k == 2 ? Sacrifice.ANY : k == 3 ? Sacrifice.MO_YE_ONLY : Sacrifice.NONE;
        // The original copy number is kept even where k was raised to 2. One heart metal is needed
        // for the second copy and two after that; famous weapons are melted from the fourth copy
        // on.
        return new Terms(copy, sacrifice, k == 2 ? 1 : 2, k >= 4, price * factor, jealousy);
    }

    /** Whether something lost since {@code lostSince} has been gone at least {@code returnDays} days. */
    public static boolean resurfaceDue(long lostSince, long now, int returnDays) {
        // One day is 24000 ticks, so returnDays 0 is due straight away. A lostSince later than now
        // is never due.
        return now - lostSince >= returnDays * 24_000L;
    }

    public static long day(long dayTime) {
        // floorDiv so negative day times round down rather than toward zero.
        return Math.floorDiv(dayTime, 24_000L);
    }

    /** Translation key for a copy number: none for the first, a shared key beyond the tenth. */
    public static String copyKey(int copy) {
        return copy <= 1 ? "" : copy <= 10 ? "murimcraft.artifact.copy." + copy
                : "murimcraft.artifact.copy.n";
    }

    /** Cruelty from a kill count: kills times step, capped. */
    public static float cruelty(int kills, float step, float cap) {
        // Negative kill counts are treated as zero.
        return Math.min(cap, Math.max(0, kills) * step);
    }
}
