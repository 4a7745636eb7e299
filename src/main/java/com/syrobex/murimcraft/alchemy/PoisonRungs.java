package com.syrobex.murimcraft.alchemy;

/**
 * The poison-body ladder: a pure class of rung thresholds, potency, resistance and healing factors.
 */
public final class PoisonRungs {

    private PoisonRungs() {}

    /** Poison-body rungs, lowest first. */
    public enum Rung {
        NONE("none"),
        HUNDRED("hundred"),
        THOUSAND("thousand"),
        TEN_THOUSAND("ten_thousand"),
        DISSOLUTION("dissolution");

        /** Lower-case name of the rung. */
        public final String path;

        Rung(String path) {
            this.path = path;
        }
    }

    /** Point thresholds. */
    public static final int PROC = 100;
    public static final int HUNDRED = 50;
    public static final int THOUSAND = 100;
    public static final int TEN_THOUSAND = 200;
    public static final int DISSOLUTION = 300;

    /** Length of a purge, in ticks. */
    public static final int PURGE_TICKS = 40;
    /** Heal multiplier at the dissolution rung. */
    public static final float HEAL_CUT = 0.5f;
    /** The realm at which poison stops scaling with realm. */
    public static final int REALM_PLATEAU = 6;

    /** Which rung a points total stands on. */
    public static Rung rung(int points) {
        // Checked highest first; any points below 50, negatives included, are NONE.
        if (points >= DISSOLUTION) return Rung.DISSOLUTION;
        if (points >= TEN_THOUSAND) return Rung.TEN_THOUSAND;
        if (points >= THOUSAND) return Rung.THOUSAND;
        if (points >= HUNDRED) return Rung.HUNDRED;
        return Rung.NONE;
    }

    /** The duration cut a body with this many points gets. */
    public static float durationCut(int points) {
        // 100 points or more gives 0.75, 50 to 99 gives 0.5, below 50 none.
        if (points >= PROC) return 0.75f;
        if (points >= HUNDRED) return 0.5f;
        return 0.0f;
    }

    /**
     * The realm-difference falloff: 25% less per realm the defender stands above the attacker, floored at 25%.
     */
    public static float falloff(int attackerRealm, int defenderRealm) {
        // A defender at or below the attacker's realm gets full effect; gaps of 1, 2 and 3 give
        // 0.75, 0.5 and 0.25, and wider gaps stay at 0.25.
        int gap = Math.max(0, defenderRealm - attackerRealm);
        return Math.max(0.25f, 1.0f - 0.25f * gap);
    }

    /** The realm the poison is priced at, capped at the plateau. */
    public static int poisonRealm(int realm) {
        // Only an upper cap; realms below the plateau pass through unchanged.
        return Math.min(realm, REALM_PLATEAU);
    }

    /** The poison potency multiplier for the rung the points stand on. */
    public static float bodyPotency(int points) {
        return switch (rung(points)) {
            case NONE -> 1.0f;
            case HUNDRED -> 1.15f;
            case THOUSAND -> 1.3f;
            case TEN_THOUSAND -> 1.5f;
            case DISSOLUTION -> 1.75f;
        };
    }

    /**
     * The strength multiplier a surge lends a brew's effects; a negative amplifier means no surge (1.0),
     * and the bonus stops growing past amplifier 2.
     */
    public static float brewPotency(int surgeAmplifier) {
        if (surgeAmplifier < 0) return 1.0f;
        // Amplifier 0 gives 1.25, 1 gives 1.5, and 2 or higher gives 1.75.
        return 1.25f + 0.25f * Math.min(2, surgeAmplifier);
    }

    /** The poison-body points an NPC has by realm, falling back to {@code tangChild} below realm 3. */
    public static int tangNpcBody(int realm, int tangChild) {
        // Realm 7 and above gives 200, 5 to 6 gives 100, 3 to 4 gives 50, and tangChild applies
        // only below realm 3.
        if (realm >= 7) return TEN_THOUSAND;
        if (realm >= 5) return THOUSAND;
        if (realm >= 3) return HUNDRED;
        return tangChild;
    }

    /**
     * How much of a raw poison amount is stored: scaled by the realm falloff and, unless bypassed, by the
     * body's resistance (half from the thousand rung, none stored from the ten-thousand rung).
     */
    public static int stored(int raw, int bodyPoints, float falloff, boolean bypass) {
        if (raw <= 0) return 0;
        // a rite's dose is never resisted
        float resist = bypass ? 1.0f : bodyPoints >= TEN_THOUSAND ? 0.0f : bodyPoints >= HUNDRED ? 0.5f : 1.0f;
        return Math.max(0, Math.round(raw * falloff * resist));
    }

    /** At {@value #HUNDRED} points, the common poisons are blocked. */
    public static boolean blocksCommon(int points) {
        return points >= HUNDRED;
    }

    /** At {@value #TEN_THOUSAND} points, the named poisons are blocked too. */
    public static boolean blocksNamed(int points) {
        return points >= TEN_THOUSAND;
    }

    /** At {@value #DISSOLUTION} points, the body dissolves poison. */
    public static boolean dissolves(int points) {
        return points >= DISSOLUTION;
    }

    /** Only the dissolution rung cuts healing. */
    public static float healFactor(int points) {
        return dissolves(points) ? HEAL_CUT : 1.0f;
    }

    /** The cost of a purge: {@code amplifier + 1}. */
    public static float purgeCost(int amplifier) {
        // A negative amplifier costs the same as 0, so the cost is never below 1.
        return 1.0f + Math.max(0, amplifier);
    }

    /** The seven-step poison bites only when the target moved. */
    public static boolean sevenStepBites(boolean moved) {
        return moved;
    }

    /** Holds only when both the yang and the yin condition hold. */
    public static boolean thousandDays(boolean yang, boolean yin) {
        return yang && yin;
    }
}
