package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.PaceRules;
import com.syrobex.murimcraft.data.Progression;

/**
 * Qi-year income formulas and caps for realms 0 through 7; from realm 8 on spans are 0 and
 * time-based gain stops.
 */
public final class QiGain {

    /** Qi gained per second of active circulation. */
    public static final float ACTIVE_PER_SECOND = 0.5f;

    /** Years gained per point of damage dealt. */
    public static final float PER_DAMAGE = 1.0f;
    /** Cap on years gained from a single hit dealt. */
    public static final float MAX_PER_HIT = 30f;
    /** Years gained per point of damage taken. */
    public static final float PER_DAMAGE_TAKEN = 0.5f;
    /** Cap on years gained from a single hit taken. */
    public static final float MAX_TAKEN_PER_HIT = 15f;

    /** Combat income budget per minute. */
    public static final float COMBAT_BUDGET_PER_MINUTE = PaceRules.DEFAULT.combatBudgetPerMinute();

    /** Share of the realm's span that meditation releases over its full sessions. */
    public static final float MEDITATION_SHARE = PaceRules.DEFAULT.meditationShare();
    /** Nominal seconds per meditation session. */
    public static final int MEDITATION_SECONDS = 90;
    /** How many full sessions release the meditation share of one realm. */
    public static final int MEDITATION_FULL_SESSIONS = PaceRules.DEFAULT.meditationFullSessions();
    public static final float MAX_PREP = 0.3f;

    private QiGain() {}

    /** The realm's span of qi years, from its own qi_years to its cap; 0 from realm 8 on. */
    public static float span(Progression p, int realm) {
        // Example: if realm 2 starts at 100 years and realm 3 at 250, the span is 150.
        return realm >= 8 ? 0f : cap(p, realm) - p.realms().get(realm).qiYears();
    }

    /** Years earned in [seconds] when a full climb of the realm takes the
     *  configured number of minutes at the given multiplier. */
    public static float years(Progression p, int realm, double seconds, double multiplier) {
        // climbMinutes is asked for the realm being climbed into, so realm + 1.
        double minutes = p.climbMinutes(realm + 1, multiplier);
        if (realm >= 8 || minutes <= 0) return 0f;
        // Example: a 150-year span climbed in 30 minutes gives 150 × 60 / 1800 = 5 years per
        // minute.
        return (float) (span(p, realm) * seconds / (minutes * 60.0));
    }

    /** Years per second of meditation. */
    public static float meditationPerSecond(Progression p, int realm) {
        // Spread so that meditationFullSessions sessions of 90 seconds release exactly
        // meditationShare of the span.
        return span(p, realm) * p.pace().meditationShare() / (MEDITATION_SECONDS * p.pace().meditationFullSessions());
    }

    /** Total years meditation can release in this realm. */
    public static float meditationShare(Progression p, int realm) {
        return span(p, realm) * p.pace().meditationShare();
    }

    /** Years one kill yields. `victimRealm` is -1 for non-cultivators. Victims too
     *  far below the killer yield nothing; each realm the victim stands above the
     *  killer adds 0.5× to the base. */
    public static float kill(float victimMaxHealth, int victimRealm, int killerRealm) {
        return kill(victimMaxHealth, victimRealm, killerRealm, PaceRules.DEFAULT.killLowRealms());
    }

    /** Same with the floor width from the live config. */
    public static float kill(float victimMaxHealth, int victimRealm, int killerRealm, int lowRealms) {
        // Larger bodies yield more.
        float base = Math.clamp(victimMaxHealth / 2f, 2f, 120f);
        // A non-cultivator (-1) counts as realm 0 here. Example: a killer at realm 5 with
        // lowRealms 3 gets nothing from victims at realm 2 or below.
        if (Math.max(0, victimRealm) <= killerRealm - lowRealms) return 0f; // too far below: yields nothing
        if (victimRealm < 0) return base; // non-cultivator: no realm bonus
        // Example: base 10 against a victim 2 realms above gives 10 × 2 = 20.
        return base * (1f + 0.5f * Math.max(0, victimRealm - killerRealm));
    }

    /** The source with the largest yield; ties favor kill, then blood drain. */
    public static CultivationMethod.Source killGrant(float toQi, float meat, float soul) {
        var best = CultivationMethod.Source.KILL;
        float top = toQi;
        if (meat > top) { best = CultivationMethod.Source.BLOOD_DRAIN; top = meat; }
        // Strict greater-than means kill wins any tie, and blood drain beats soul on a tie.
        if (soul > top) best = CultivationMethod.Source.SOUL;
        return best;
    }

    /** Method mastery update from training time. */
    public static float mastery(float current, float years) {
        // The gain clamps between 0.0015 and 0.02. It then scales by the mastery still missing,
        // floored at 0.1, so it slows near 1 but never stops before reaching it.
        float gain = Math.clamp(0.0008f * years, 0.0015f, 0.02f);
        return Math.min(1f, current + gain * Math.max(0.1f, 1f - current));
    }

    /** Pours [years] into inner qi, clamped by the realm ceiling; returns the unchanged
     *  Cultivation if already full. */
    public static Cultivation grow(Cultivation c, Progression p, float years) {
        float cap = cap(p, c.realm());
        float add = Math.max(0f, Math.min(years, cap - c.innerQi()));
        if (add <= 0f) return c;
        // Current qi rises by the same amount as inner qi, so growth also refills usable qi.
        return c.withInnerQi(c.innerQi() + add).withQi(c.qi() + add);
    }

    /** Progress through the current realm's span, in [0,1]; 1 when there is no span. */
    public static float progress(Cultivation c, Progression p) {
        float span = span(p, c.realm());
        return span <= 0f ? 1f
                : Math.clamp((c.innerQi() - p.realms().get(c.realm()).qiYears()) / span, 0f, 1f);
    }

    /** Inner qi has reached the realm's cap; realm 8 and above never count. */
    public static boolean atBottleneck(Cultivation c, Progression p) {
        // The 1e-4 tolerance lets float rounding just under the cap still count as full.
        return c.realm() < 8 && c.innerQi() >= cap(p, c.realm()) - 1e-4f;
    }

    /** This realm's ceiling: the next realm's qi_years (from realm 8 on, the
     *  realm's own, at most realm 9's). */
    public static float cap(Progression p, int realm) {
        // Realms 8 and above read their own entry (at most index 9), which makes span 0 there.
        return p.realms().get(realm >= 8 ? Math.min(realm, 9) : realm + 1).qiYears();
    }
}
