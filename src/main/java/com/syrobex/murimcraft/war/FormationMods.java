package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.war.mass.SquadAction;

/**
 * How formations and stances scale the losses units deal and take.
 */
public final class FormationMods {
    /** Extra impact of a wedge charging a foe that does not brace. */
    public static final double WEDGE_IMPACT = 1.25;
    /**
     * Fortifying cuts losses by 5% per minute dug in, capped at 35%, so the cap is reached at 7
     * minutes.
     */
    public static final double FORTIFY_RATE = 0.05;
    public static final double FORTIFY_MAX = 0.35;
    public static final double PUSH_PRESS = 1.1;

    private FormationMods() {}

    /** The share of each unit type in a list of counts; all zero when the counts hold nobody. */
    public static double[] shares(int[] counts) {
        // Counts beyond UnitType.COUNT are ignored, and a short array leaves the missing types at
        // zero.
        double[] result = new double[UnitType.COUNT];
        int total = 0;
        for (int i = 0; i < UnitType.COUNT && i < counts.length; i++) {
            // Negative counts count as zero, so a share never goes below 0 or above 1.
            total += Math.max(0, counts[i]);
        }
        // All counts zero or negative: every share stays 0 rather than dividing by zero.
        if (total == 0) {
            return result;
        }
        for (int i = 0; i < UnitType.COUNT && i < counts.length; i++) {
            result[i] = (double) Math.max(0, counts[i]) / total;
        }
        return result;
    }

    public static double cavalry(double[] share) {
        return share[UnitType.CAVALRY.ordinal()];
    }

    public static double ranged(double[] share) {
        return share[UnitType.ARCHERS.ordinal()] + share[UnitType.SIEGE.ordinal()];
    }

    public static double melee(double[] share) {
        return share[UnitType.INFANTRY.ordinal()] + share[UnitType.CAVALRY.ordinal()]
                + share[UnitType.ELITES.ordinal()];
    }

    /** The loss side: what my shape costs, given what they cast. */
    public static double taken(FieldCommand.Formation mine, double[] foe) {
        double cav = cavalry(foe);
        double ranged = ranged(foe);
        double melee = melee(foe);
        return switch (mine) {
            case LINE -> 1.0;
            case COLUMN -> 1.2;
            case SHIELD_WALL -> 0.85;
            case WEDGE -> 1.0 + 0.4 * cav;
            // A square takes less from cavalry and more from missiles.
            case SQUARE -> 0.95 * (1.0 - 0.45 * cav) * (1.0 + 0.3 * ranged);
            // Skirmishers take less from missiles and more from melee.
            case SKIRMISH -> (1.0 - 0.4 * ranged) * (1.0 + 0.3 * melee);
            // A milder form of the skirmish trade.
            case LOOSE -> (1.0 - 0.3 * ranged) * (1.0 + 0.15 * melee);
            case REAR_GUARD -> 0.8;
            case BREAKAWAY -> 1.4;
        };
    }

    /** The dealing side: what my shape adds to them, given what they are. */
    public static double dealt(FieldCommand.Formation mine, double[] own, boolean volleys) {
        double m = switch (mine) {
            case WEDGE -> 1.05;
            case SHIELD_WALL -> 0.9;
            case COLUMN -> 0.8;
            case SQUARE -> 0.8;
            case LINE -> 1.0;
            case REAR_GUARD -> 0.7;
            case SKIRMISH -> 0.7;
            case LOOSE -> 0.85;
            case BREAKAWAY -> 0.2;
        };
        double r = switch (mine) {
            case SQUARE -> 1.0;
            case SHIELD_WALL -> 1.0;
            case WEDGE -> 0.9;
            case COLUMN -> 0.7;
            case SKIRMISH -> 1.15;
            case LOOSE -> 1.0;
            case REAR_GUARD -> 1.0;
            case BREAKAWAY -> 0.2;
            case LINE -> 1.0;
        };
        // With volleys off, the ranged share deals half, after the formation's own ranged factor
        // is applied.
        if (!volleys) {
            // Without volleys the ranged share deals half.
            r *= 0.5;
        }
        double ranged = ranged(own);
        double melee = 1.0 - ranged;
        // When there are no melee or ranged shares at all, for example with empty counts, the
        // melee factor is used alone. Otherwise it is a blend: a WEDGE with 40% ranged and volleys
        // gives 1.05*0.6 + 0.9*0.4 = 0.99.
        return melee(own) + ranged <= 0 ? m : m * melee + r * ranged;
    }

    /** Stance on the dealing side. */
    public static double stanceDealt(FieldCommand.Stance stance) {
        return stance == FieldCommand.Stance.PUSH ? PUSH_PRESS
                : stance == FieldCommand.Stance.FORTIFY ? 0.95 : 1.0;
    }

    /** On the victim's side: fortifying cuts losses the longer the unit is dug in, up to a cap. */
    public static double fortify(FieldCommand.Stance stance, int minutes) {
        if (stance != FieldCommand.Stance.FORTIFY) {
            return 1.0;
        }
        return 1.0 - Math.min(FORTIFY_MAX, FORTIFY_RATE * Math.max(0, minutes));
    }

    /**
     * The composition: the victim's factors first, the striker's second.
     */
    public static double loss(FieldCommand.Formation victim, FieldCommand.Stance victimStance,
                              int dugIn, double[] victimShares,
                              FieldCommand.Formation striker, FieldCommand.Stance strikerStance,
                              boolean strikerVolleys, double[] strikerShares) {
        // Every factor multiplies, so their order does not change the result. The victim's taken
        // factor is read against the striker's mix, and the striker's dealt factor against its
        // own.
        return taken(victim, strikerShares) * fortify(victimStance, dugIn)
                * dealt(striker, strikerShares, strikerVolleys) * stanceDealt(strikerStance);
    }

    public static double opening(FieldCommand.Formation striker, FieldCommand.Stance strikerStance,
                                 double strikerCavalry, FieldCommand.Formation victim) {
        // Only a charging stance gives opening shock, and skirmish or retreat formations never do;
        // these return 1 so the multiplier leaves losses unchanged.
        if (!strikerStance.charges() || striker == FieldCommand.Formation.SKIRMISH || striker.retreat()) {
            return 1.0;
        }
        boolean braced = victim.braces();
        // A wedge gets its extra 1.25 only when the victim does not brace.
        return SquadAction.shock(strikerCavalry, braced)
                * (striker == FieldCommand.Formation.WEDGE && !braced ? WEDGE_IMPACT : 1.0);
    }

    public static double reflect(FieldCommand.Formation striker, FieldCommand.Stance strikerStance,
                                 double strikerCavalry, FieldCommand.Formation victim) {
        // Guarded by the same rule as opening, so reflection applies only where a charge shock
        // could.
        if (!strikerStance.charges() || striker == FieldCommand.Formation.SKIRMISH || striker.retreat()) {
            return 1.0;
        }
        return SquadAction.reflect(strikerCavalry, victim.braces());
    }

    /** The shape's change to pace: a breakaway is faster, a square slower. */
    public static int pace(FieldCommand.Formation f) {
        return f == FieldCommand.Formation.BREAKAWAY ? 1 : f == FieldCommand.Formation.SQUARE ? -1 : 0;
    }

    /** The loss rate taken while breaking off; a breakaway pays more against cavalry. */
    public static double parting(FieldCommand.Formation f, double foeCavalry) {
        return switch (f) {
            case REAR_GUARD -> 0.01;
            // A breakaway loses 2% against no cavalry and up to 8% against an all-cavalry foe.
            case BREAKAWAY -> 0.02 + 0.06 * foeCavalry;
            default -> 0.03;
        };
    }

    /** The morale cost of breaking off. */
    public static int partingMorale(FieldCommand.Formation f) {
        return f == FieldCommand.Formation.BREAKAWAY ? 5 : f == FieldCommand.Formation.REAR_GUARD ? 0 : 2;
    }
}
