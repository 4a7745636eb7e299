package com.syrobex.murimcraft.war.mass;

/**
 * The squad actions, the pure policy that picks the next one each tick,
 * and the speed and shock factors that go with them.
 */
public final class SquadAction {
    private SquadAction() {}

    // ── the actions ─────────────────────────────────────────────────────────
    /** Moving along the current route. */
    public static final int MARCH = 0;
    /** Standing still. */
    public static final int HALT = 1;
    /** Deploying before contact. */
    public static final int DEPLOY = 2;
    /** Holding against cavalry. */
    public static final int BRACE = 3;
    /** Charging a near foe. */
    public static final int CHARGE = 4;
    /** In melee contact. */
    public static final int SWING = 5;
    /** Routing. */
    public static final int ROUT = 6;
    /** Shooting. */
    public static final int SHOOT = 7;
    /** Number of actions; {@link #name} indexes by this. */
    public static final int COUNT = 8;

    /**
     * The order must match the action constants 0 to 7.
     */
    private static final String[] NAMES = {
        "march", "halt", "deploy", "brace", "charge", "swing", "rout", "shoot"
    };

    public static String name(int action) {
        // Out-of-range actions give "?" instead of throwing.
        return action >= 0 && action < COUNT ? NAMES[action] : "?";
    }

    // ── ranges and factors ──────────────────────────────────────────────────
    /** An advancing squad charges foes within this (×1.5 while charging). */
    public static final double CHARGE_R = 16.0;
    /** Foes within this (×1.5 once engaged) bring the squad out of marching. */
    public static final double DEPLOY_R = 24.0;
    /** Foes within this can be shot at. */
    public static final double SHOOT_R = 48.0;
    /** Foe cavalry share at or above which a holding squad braces. */
    public static final double BRACE_CAVALRY = 0.25;

    /** Contact ticks a charge or brace lasts before turning into a swing. */
    public static final int SHOCK_TICKS = 60;
    /** Ticks between volleys. */
    public static final int VOLLEY_EVERY = 60;
    /** Speed factor while routing. */
    public static final double ROUT_SPEED = 1.75;
    /** Unbraced shock factor of a charge without cavalry. */
    public static final double SHOCK_FOOT = 1.2;
    /** Unbraced shock factor of an all-cavalry charge. */
    public static final double SHOCK_HORSE = 1.5;
    /** Reflect factor a braced front reaches against an all-cavalry charge. */
    public static final double BRACE_REFLECT = 1.2;
    /** A skirmishing squad halts with foes within this. */
    public static final double SKIRMISH_R = 22.0;
    /**
     * Not read by next; nothing here uses it.
     */
    public static final double SKIRMISH_KEEP = 14.0;

    /** What the policy sees per squad, per tick. */
    public record In(
            boolean routed,
            /** Ticks in contact, negative when not in contact. */
            int contactTicks,
            /** Distance to the nearest foe. */
            double foeDist,
            /** Cavalry share of the nearest foe. */
            double foeCavalry,
            boolean deploys,
            int deployPhase,
            boolean hold,
            boolean advancing,
            boolean marching,
            boolean push,
            boolean skirmish,
            boolean breakaway
    ){
        public In(boolean routed, int contactTicks, double foeDist,
                  double foeCavalry, boolean deploys, int deployPhase,
                  boolean hold, boolean advancing, boolean marching) {
            // The shorter constructor sets push, skirmish and breakaway to false.
            this(routed, contactTicks, foeDist, foeCavalry, deploys, deployPhase,
                 hold, advancing, marching, false, false, false);
        }
        /** Whether the squad is in contact. */
        public boolean contact() { return contactTicks >= 0; }
    }

    /**
     * The next action given the current one and this tick's view.
     */
    public static int next(int current, In in) {
        // Routing overrides everything, including contact.
        if (in.routed || in.breakaway) return ROUT;
        // In contact: a charge or brace holds for SHOCK_TICKS, then becomes a swing.
        if (in.contact()) {
            // A charge or brace begun out of contact keeps its shock for 60 contact ticks; any
            // other action in contact becomes a swing at once.
            if ((current == CHARGE || current == BRACE) && in.contactTicks < SHOCK_TICKS) {
                return current;
            }
            return SWING;
        }
        // Engaged squads react to foes from farther away.
        boolean committed = current == SWING || current == DEPLOY
                || current == BRACE || current == CHARGE
                || (current == HALT && in.deployPhase > 0);
        // Engaged squads see foes out to 36 blocks instead of 24, so an action does not flip back
        // and forth at the edge.
        double footprint = DEPLOY_R * (committed ? 1.5 : 1.0);
        if (in.foeDist <= footprint) {
            // Deploy only starts in phase 1, ahead of hold and advance.
            if (in.deploys && in.deployPhase == 1) return DEPLOY;
            if (in.hold) return in.foeCavalry >= BRACE_CAVALRY ? BRACE : HALT;
            if (in.advancing) {
                if (in.skirmish) {
                    // Skirmishers close to 22 blocks and then halt, never charging.
                    return in.foeDist <= SKIRMISH_R ? HALT : MARCH;
                }
                if (!in.push) {
                    // A running charge keeps going out to 24 blocks but only starts within 16.
                    double reach = CHARGE_R * (current == CHARGE ? 1.5 : 1.0);
                    if (in.foeDist <= reach) return CHARGE;
                }
                return MARCH;
            }
            return HALT;
        }
        // With no foe in range the marching flag alone picks between march and halt.
        return in.marching ? MARCH : HALT;
    }

    /** Whether a squad in {@code action} fires at a foe {@code foeDist} away. */
    public static boolean shoots(int action, double foeDist) {
        // Halted, braced and swinging squads may fire; marching, charging, deploying and routing
        // ones never do.
        return foeDist <= SHOOT_R && action != ROUT
                && action != DEPLOY && action != CHARGE && action != MARCH;
    }

    /** Whether {@code tick} is a volley tick for {@code net}; nets are staggered by 7 ticks. */
    public static boolean volleyTick(int net, long tick) {
        // floorMod keeps the result non-negative for negative nets or ticks; net 1 fires at ticks
        // 53, 113 and so on.
        return Math.floorMod(tick + net * 7L, VOLLEY_EVERY) == 0;
    }

    /** Speed factor of an action. */
    public static double speed(int action) {
        return action == CHARGE ? CHARGE_SPEED
                : action == ROUT ? ROUT_SPEED : 1.0;
    }

    /** Speed factor while charging. */
    public static final double CHARGE_SPEED = 1.6;

    /**
     * Shock factor of a charge: 1.0 against a braced front, otherwise from
     * {@link #SHOCK_FOOT} to {@link #SHOCK_HORSE} by the charger's cavalry share.
     */
    public static double shock(double foeCavalry, boolean braced) {
        if (braced) return 1.0;
        // A cavalry share of 0.5 gives 1.2 + 0.3 × 0.5 = 1.35; shares outside 0 to 1 are clamped.
        return SHOCK_FOOT + (SHOCK_HORSE - SHOCK_FOOT) * clamp01(foeCavalry);
    }

    /**
     * Factor a braced front turns back on a charger, rising from 1.0 to
     * {@link #BRACE_REFLECT} with the charger's cavalry share; 1.0 unbraced.
     */
    public static double reflect(double foeCavalry, boolean braced) {
        // A half-cavalry charger against a braced front gives 1.0 + 0.2 × 0.5 = 1.1.
        if (braced) return 1.0 + (BRACE_REFLECT - 1.0) * clamp01(foeCavalry);
        return 1.0;
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }
}
