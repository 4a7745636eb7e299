package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Technique;

/**
 * The qi throughput economy: regeneration refills the tank ({@code inner_qi})
 * in a per-realm number of seconds, and a technique's mastery weight is its
 * qi cost as a percentage of its realm's qi pool.
 */
public final class QiScale {
    /** Seconds for passive regen to fill the whole tank, per realm 0..9. */
    private static final float[] SECONDS_TO_FULL = {120f, 120f, 100f, 80f, 65f, 50f, 40f, 30f, 20f, 10f};
    /** Upper bound on the buff regen multiplier. */
    public static final float REGEN_CAP = 3f;

    private QiScale() {
    }

    private static int idx(int realm) {
        // Realms outside 0..9 use the nearest end of the table rather than failing the lookup.
        return Math.clamp(realm, 0, 9);
    }

    public static float secondsToFull(int realm) {
        return SECONDS_TO_FULL[idx(realm)];
    }

    /** A technique's qi cost as a percentage of its required realm's qi years
     *  (realm clamped to 1..9); 0 for an empty pool. */
    public static float masteryWeight(Progression p, Technique t) {
        // Realm 0 techniques are weighed against realm 1's pool.
        float pool = p.realms().get(Math.clamp(t.requirement().realm(), 1, 9)).qiYears();
        // Example: cost 50 against a 1000-year pool weighs 5.
        return pool <= 0 ? 0f : t.qiCost() / pool * 100f;
    }

    /** The passive regeneration per second: a full tank in
     *  {@link #secondsToFull} seconds, scaled by {@code rate}. */
    public static float regenPerSecond(int realm, float innerQi, float rate) {
        // Realm 5 with innerQi 200 and rate 1 gives 200 / 50 = 4 per second.
        return rate * innerQi / secondsToFull(realm);
    }

    /**
     * The buff regen multiplier actually paid: clamped from below at 0 and from
     * above at {@link #REGEN_CAP}.
     */
    public static float cappedBuffRegen(float buffRegen) {
        return Math.min(REGEN_CAP, Math.max(0f, buffRegen));
    }

    /**
     * Apply a flat qi recovery, clamped into [qi, innerQi] — recovery never
     * lowers the tank.
     */
    public static float restore(float qi, float innerQi, float share) {
        // A negative share cannot lower qi, and a qi already above innerQi is a bad range for
        // Math.clamp, which throws.
        return Math.clamp(qi + share * innerQi, qi, innerQi);
    }
}
