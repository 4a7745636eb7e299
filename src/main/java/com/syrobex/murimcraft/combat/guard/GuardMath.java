package com.syrobex.murimcraft.combat.guard;

/**
 * GuardMath — the pure, context-free core of the guard. Every number is a parameter; the rules and
 * events around it supply the values.
 */
public final class GuardMath {

    /** Lowest realm whose guard takes any share of technique damage. */
    public static final int INFUSED_REALM = 3;
    /** Realm from which the gang share of technique damage applies. */
    public static final int GANG_REALM = 6;
    /** Absolute ceiling of the parry window, in ticks. */
    public static final int MAX_PARRY_TICKS = 10;

    private GuardMath() {}

    /** Class window plus sect bonus, clamped into [0, MAX_PARRY_TICKS]. */
    public static int parryWindow(int classTicks, int sectBonus) {
        // Example: class 6 plus sect 6 gives 12, clamped to 10; a negative sum clamps to 0.
        return Math.clamp(classTicks + sectBonus, 0, MAX_PARRY_TICKS);
    }

    /** True when the guard was last held more than {@code freshTicks} before this start. */
    public static boolean fresh(long start, long previousEnd, int freshTicks) {
        // Strictly greater: releasing and restarting exactly freshTicks later is still not fresh.
        return start - previousEnd > freshTicks;
    }

    /** Extra window ticks for latency — one per started 50 ms, capped at {@code max}. */
    public static int allowance(int latencyMs, int max) {
        if (latencyMs <= 0 || max <= 0) return 0;
        // Rounds up: 1 to 50 ms gives 1 tick, 51 ms gives 2, 120 ms gives 3, then the cap applies.
        return Math.min(max, (latencyMs + 49) / 50);
    }

    /** Perfect parry = inside the effective window AND a fresh guard. */
    public static boolean parry(long elapsed, int window, boolean fresh, int allowance) {
        // The window is inclusive at both ends, so window 5 with allowance 2 accepts elapsed 0 to
        // 7. The long cast keeps the sum from overflowing int.
        return fresh && elapsed >= 0 && elapsed <= (long) window + Math.max(0, allowance);
    }

    /** Held-guard reduction: class + sect bonus + body rungs, clamped into [0, cap]. */
    public static float reduction(float classReduction, float sectBonus, int bodyRungs, float perRung, float cap) {
        return Math.clamp(classReduction + sectBonus + Math.max(0, bodyRungs) * perRung, 0.0F, cap);
    }

    /**
     * Share of technique damage the guard takes: none below {@link #INFUSED_REALM}, {@code infused} below
     * {@link #GANG_REALM}, {@code gang} from there on.
     */
    public static float techniqueShare(int realm, float infused, float gang) {
        if (realm < INFUSED_REALM) return 0.0F;
        return realm < GANG_REALM ? infused : gang;
    }

    /** Break power grows by a tenth per unit of closing speed, times the style multiplier. */
    public static float breakPower(float power, float closingSpeed, float styleMultiplier) {
        // Example: power 3 at closing speed 10 doubles to 6.
        return power * (1.0F + Math.max(0.0F, closingSpeed) / 10.0F) * styleMultiplier;
    }

    /** Stability = class + sect + body rungs. */
    public static float stability(float classStability, float sectStability, int bodyRungs, float perRung) {
        // Unlike reduction, stability has no cap.
        return classStability + sectStability + Math.max(0, bodyRungs) * perRung;
    }

    public static boolean breaks(float breakPower, float stability) {
        // A tie breaks the guard.
        return breakPower >= stability;
    }

    /** True when a single hit exceeds the given share of the defender's max health. */
    public static boolean overwhelming(float damage, float maxHealth, float share) {
        // Zero or negative max health never counts as overwhelming, avoiding a vacuous pass.
        return maxHealth > 0 && damage > share * maxHealth;
    }

    /** True when the attacker's realm is at least {@code gap} above the defender's (a gap of 0 disables it). */
    public static boolean outclassed(int attackerRealm, int defenderRealm, int gap) {
        return gap > 0 && attackerRealm - defenderRealm >= gap;
    }

    /** True when the angle (radians) is within the given half-angle (degrees). */
    public static boolean inFront(double angle, float halfAngleDegrees) {
        // Compares radians against degrees converted; no absolute value is taken, so the caller
        // must pass a non-negative angle.
        return angle <= Math.toRadians(halfAngleDegrees);
    }

}
