package com.syrobex.murimcraft.war.route;

/**
 * Stuck detection and escalation for a moving column: a pure test for whether
 * a sample window counts as stuck, and the action for each escalation stage.
 */
public final class StuckLadder {

    /** Distance from the target (blocks) beyond which the column can count as stuck. */
    public static final double SLOT_DIST = 3.0;

    /** Movement or gain (blocks) below which the column has made no progress. */
    public static final double PROGRESS = 0.5;

    /** Movement (blocks) below which a lack of gain still counts as stuck. */
    public static final double DRIFT = 2.0;

    /**
     * Sample window length. Its unit is not fixed by this class.
     */
    public static final int WINDOW = 60;

    /**
     * Check interval. Its unit is not fixed by this class.
     */
    public static final int CHECK = 20;

    /** Stage at which the column is nudged. */
    public static final int NUDGE = 1;
    /** Stage at which the column re-paths. */
    public static final int REPATH = 2;
    /** First stage that reports upward; every stage below {@link #GHOST} from here does. */
    public static final int REPORT = 3;
    /** Stage from which the column drops to ghost. */
    public static final int GHOST = 8;

    /** What the ladder tells its caller to do. */
    public enum Action { NONE, NUDGE, REPATH, REPORT, GHOST }

    private StuckLadder() {}

    /**
     * Stuck when still farther than {@link #SLOT_DIST} from the target and either
     * barely moved, or gained nothing while moving less than {@link #DRIFT}.
     */
    public static boolean stuck(double dist, double moved, double gained) {
        // A column that moved between PROGRESS and DRIFT but gained little still counts as stuck.
        // Once it moves DRIFT or more, it is not stuck even with no gain.
        return dist > SLOT_DIST
                && (moved < PROGRESS || (gained < PROGRESS && moved < DRIFT));
    }

    public static Action at(int stage) {
        // Negative stages are treated like zero. Stages 3 to 7 map to REPORT.
        if (stage <= 0) return Action.NONE;
        if (stage == NUDGE) return Action.NUDGE;
        if (stage == REPATH) return Action.REPATH;
        return stage >= GHOST ? Action.GHOST : Action.REPORT;
    }
}
