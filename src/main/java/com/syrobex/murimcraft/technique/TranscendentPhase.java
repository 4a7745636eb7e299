package com.syrobex.murimcraft.technique;

/**
 * Transcendence phase of a technique, resolved from comprehension and character level.
 *
 * Each organisation has its own named technique definition.
 */
public enum TranscendentPhase {

    /** Normal technique — the cultivator is not yet a master or has no transcendence ability. */
    NORMAL,

    /** Heavenly Calamity — 85%+ comprehension and level 7+.
     *  Absolute destruction in a 50-block wide construct from build height to the world bottom. */
    HEAVENLY,

    /** Domain of Destruction — 100% comprehension and level 8+.
     *  AOE around caster. */
    DOMAIN;

    /** Minimum comprehension (mastery 0.0-1.0) required for this phase. */
    public float minComprehension() {
        // These thresholds must rise with the phase order, because resolve tests from the highest
        // phase down.
        return switch (this) {
            case NORMAL  -> 0.0f;
            case HEAVENLY -> 0.85f;
            case DOMAIN  -> 1.0f;
        };
    }

    /** Minimum character level required for this phase. */
    public int minLevel() {
        return switch (this) {
            case NORMAL  -> 0;
            case HEAVENLY -> 7;
            case DOMAIN  -> 8;
        };
    }

    /** Damage multiplier applied to the base technique damage. */
    public float damageMultiplier() {
        // Both transcendent phases multiply base damage by 100, so 12 base becomes 1200.
        return switch (this) {
            case NORMAL  -> 1.0f;
            case HEAVENLY -> 100.0f;
            case DOMAIN  -> 100.0f;
        };
    }

    /** Construct width in blocks. */
    public int constructWidth() {
        // The executor halves this: 50 gives a radius of 25 for Heavenly, 10 gives 5 per Domain
        // strike.
        return switch (this) {
            case NORMAL  -> 0;
            case HEAVENLY -> 50;
            case DOMAIN  -> 10;
        };
    }

    /**
     * Returns the highest phase whose comprehension and level requirements are both met.
     */
    public static TranscendentPhase resolve(float comprehension, int level) {
        // Check from highest to lowest
        if (comprehension >= DOMAIN.minComprehension() && level >= DOMAIN.minLevel()) return DOMAIN;
        // Reached only when Domain is not met; for example comprehension 1.0 at level 7 resolves
        // to Heavenly.
        if (comprehension >= HEAVENLY.minComprehension() && level >= HEAVENLY.minLevel()) return HEAVENLY;
        // Below 0.85 comprehension or below level 7, the cast stays normal.
        return NORMAL;
    }
}
