package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.cultivation.qi.QiRules;

/**
 * Pure arithmetic of qi circulation: gather and settle lengths, presence radius and who senses whom.
 */
public final class CirculationMath {
    public static final int LIGHT_BODY_REALM = 2;

    private CirculationMath() {}

    /**
     * How long gathering takes: the realm's base ticks scaled by style, startle, injury, purity,
     * internal rung and meditation, clamped to the rules' bounds.
     */
    public static int gatherTicks(QiRules.Circulate r, int realm, float style, boolean startled,
                                  boolean injured, float purityRegen, int internalRung,
                                  boolean fromMeditation) {
        // A style factor of 0 or below is floored at 0.05 so the gather keeps some length; 100
        // base ticks at style 0 give 5.
        double t = (double) r.ticks(realm) * Math.max(0.05F, style);
        if (startled) {
            t *= r.startled();
        }
        if (injured) {
            t *= r.injury();
        }
        // Purer qi gathers faster; the floor keeps a wasted core from an instant gather.
        t /= Math.clamp(purityRegen, 0.1F, 1.0F);
        // Each internal body rung shortens the gather, never below a fifth.
        t *= Math.max(0.2F, 1.0F - r.internalRungGather() * Math.max(0, internalRung));
        if (fromMeditation) {
            t *= r.fromMeditation();
        }
        // The clamp to the rules' bounds applies last, after every factor.
        return Math.clamp(Math.round(t), r.minTicks(), r.maxTicks());
    }

    /** Settle duration: a share of the gather length, at least one tick. */
    public static int settleTicks(QiRules.Circulate r, int gather) {
        // A gather of 40 with share 0.5 settles in 20 ticks; a zero share still yields 1 tick.
        return Math.max(1, Math.round((float) gather * r.settleShare()));
    }

    /** Remaining fraction of a settle window: 1.0 at its start, 0.0 at its end. */
    public static float settleShare(long since, int duration, long now) {
        if (duration <= 0) {
            return 0.0F;
        }
        return Math.clamp(1.0F - (float) (now - since) / duration, 0.0F, 1.0F);
    }

    /** Presence radius: base plus per-realm growth, scaled by style. */
    public static float presence(QiRules.Circulate r, int realm, float style) {
        // Base 4 plus 2 per realm at realm 3 with style 1.5 gives 15; negative realm or style
        // contributes nothing.
        return (r.presenceBase() + r.presencePerRealm() * Math.max(0, realm)) * Math.max(0.0F, style);
    }

    /** Whether an observer of realm {@code observer} senses a circulator of realm {@code circulator}. */
    public static boolean senses(QiRules.Circulate r, int observer, int circulator) {
        // Observers below the sense minimum never sense anyone, whatever the circulator's realm.
        if (observer < r.senseMinRealm()) {
            return false;
        }
        // From the hide realm up, only equal or higher realms sense the circulator; below it, one realm lower suffices.
        if (circulator >= r.hideRealm()) {
            return observer >= circulator;
        }
        return observer >= circulator - 1;
    }

}
