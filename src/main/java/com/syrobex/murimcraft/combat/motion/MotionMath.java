package com.syrobex.murimcraft.combat.motion;

/**
 * The motion math: pure, no entity.
 *
 * <pre>
 *   momentum = 1 + weaponShare * styleShare * clamp(closing, 0..15) / 10
 *   foodImpulse = 1.0 at food >= 7 | 0.6 at >= 3 | 0.3 below
 *   a kick never exceeds MAX_DASH_STEP = 1.5
 * </pre>
 */
public final class MotionMath {
    /** Closing-speed ceiling: beyond it the extra speed adds no momentum. */
    public static final float MAX_CLOSING = 15f;

    /** The largest kick a move may apply. */
    public static final double MAX_DASH_STEP = 1.5;

    /**
     * Per-tick fraction of horizontal velocity kept on the ground, in the air and in water.
     */
    public static final double GROUND_KEEP = 0.546;

    public static final double AIR_KEEP = 0.91;

    public static final double WATER_KEEP = 0.8;

    /** The food level from which impulse and strain are at their full tier
     *  ({@link #foodImpulse}, {@link #foodStrain}). */
    public static final int SPRINT_FOOD = 7;

    private MotionMath() {
    }

    /** The momentum multiplier from weapon share, style share and closing speed. */
    public static float momentum(float weaponShare, float styleShare, float closing) {
        // For example, shares 1 and 0.5 with closing 20 (clamped to 15) give 1 + 0.75 = 1.75.
        // Negative inputs count as 0, so the result is never below 1.
        return 1.0f + Math.max(0.0f, weaponShare) * Math.max(0.0f, styleShare)
                * Math.min(Math.max(0.0f, closing), MAX_CLOSING) / 10.0f;
    }

    /** How far one kick of {@code speed} carries while the velocity decays by {@code keep}
     *  each tick; 0 for a non-positive speed or a keep outside (0, 1). */
    public static double kickDistance(double speed, double keep) {
        if (speed <= 0.0 || keep <= 0.0 || keep >= 1.0) {
            return 0.0;
        }
        // This is the geometric sum speed·(1 + keep + keep² + …). For example, speed 0.5 at
        // AIR_KEEP 0.91 gives about 5.56.
        return speed / (1.0 - keep);
    }

    /**
     * The kick that carries {@code distance} at this {@code keep}: {@code distance * (1 - keep)},
     * clamped to {@link #MAX_DASH_STEP}.
     */
    public static double kickFor(double distance, double keep) {
        if (distance <= 0.0 || keep <= 0.0 || keep >= 1.0) {
            return 0.0;
        }
        // This is the inverse of kickDistance before the clamp. For example, 3 blocks at
        // GROUND_KEEP needs 3 × 0.454 ≈ 1.36.
        return Math.min(MAX_DASH_STEP, distance * (1 - keep));
    }

    /** The impulse scale for the caster's food level. */
    public static double foodImpulse(int food) {
        // The thresholds match SPRINT_FOOD (7) and 3. Low food weakens the impulse and raises
        // strain in step.
        return food >= SPRINT_FOOD ? 1.0 : food >= 3 ? 0.6 : 0.3;
    }

    /** The strain scale for the caster's food level. */
    public static float foodStrain(int food) {
        return food >= SPRINT_FOOD ? 1.0f : food >= 3 ? 2.0f : 3.0f;
    }

    /** The body multiplier: 0.03 per external rung plus 0.02 per realm. */
    public static float body(int externalRungs, int realm) {
        // For example, 5 rungs at realm 4 give 1 + 0.15 + 0.08 = 1.23.
        return 1.0f + 0.03f * Math.max(0, externalRungs) + 0.02f * Math.max(0, realm);
    }

    /**
     * How far an impulse held for {@code sustain} ticks carries: full speed for every tick
     * but the last, then the last kick's decay.
     */
    public static double sustainedDistance(double speed, int sustain, double keep) {
        if (speed <= 0.0) {
            return 0.0;
        }
        // For example, speed 0.5 held 3 ticks at GROUND_KEEP gives 2 × 0.5 + 0.5/0.454 ≈ 2.10. A
        // sustain of 0 or less counts as a single kick.
        return Math.max(0, sustain - 1) * speed + kickDistance(speed, keep);
    }
}
