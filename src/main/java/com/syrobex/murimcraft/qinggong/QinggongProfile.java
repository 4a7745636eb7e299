package com.syrobex.murimcraft.qinggong;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Qinggong (輕功) tuning for all 10 realms. Per-realm lists are indexed 0..9 and
 * every number is validated on construction: non-finite values are rejected,
 * the rest are clamped into their allowed range. {@link #DEFAULT} holds the
 * built-in values.
 */
public record QinggongProfile(
        List<Integer> airSteps, List<Float> stepCost, List<Float> fallReduction, List<Float> sprintJump,
        float wallSecondsLow, float wallSecondsHigh, float wallCost,
        float glideCost, float glideFallPerTick, float glideForward,
        int glideRealm,
        float treadCost, float treadClimb, int treadRealm, float airRegen,
        float hoverCost, float hoverSpeed,
        float cruiseCostMin, float cruiseCostMax, float cruiseSpeed,
        float burstCost, float burstSpeed,
        int flightRealm, int freeFlightRealm,
        float burstSeconds, float sonicFraction, float topSpeed,
        float descentSeconds, float descentPerTick, float throttleSeconds,
        float launchBoost,
        float crushGravity, float crushTerminal, float crushFallCapHearts, float crushSlow,
        boolean pvpAllowed, ChargedMoves moves) {

    public static final int REALMS = 10;

    /** Built-in fallback values. */
    public static final QinggongProfile DEFAULT = new QinggongProfile(
            // air steps, step cost
            List.of(0, 0, 0, 1, 1, 2, 3, 3, 3, 3), List.of(0.0f, 0.0f, 0.0f, 0.5f, 0.8f, 0.8f, 1.0f, 1.5f, 1.5f, 1.5f),
            // fall reduction
            List.of(0.0f, 1.0f, 2.0f, 3.0f, 5.0f, 7.0f, 10.0f, 14.0f, 20.0f, 20.0f),
            // sprint jump
            List.of(0.0f, 0.08f, 0.12f, 0.14f, 0.16f, 0.18f, 0.20f, 0.22f, 0.24f, 0.24f),
            // wall seconds (low/high), wall cost, glide cost
            1.5f, 2.5f, 0.4f, 1.5f,
            // glide fall, glide forward, glide realm, tread cost/climb/realm, air regen
            0.08f, 8.0f, 6, 3.0f, 6.0f, 5, 0.25f,
            // hover cost/speed, cruise cost min/max, cruise speed, burst cost/speed, flight realms
            4.0f, 11.0f, 8.0f, 12.0f, 22.0f, 25.0f, 40.0f, 7, 8,
            // burst seconds, sonic fraction, top speed, descent seconds/per tick, throttle seconds
            5.0f, 0.8f, 40.0f, 60.0f, 0.25f, 4.0f,
            // launch boost, crush gravity, crush terminal, crush fall cap (hearts)
            0.72f, 100.0f, 3.5f, 4.0f,
            // crush slow, pvp allowed
            0.05f, true,
            // charged moves
            ChargedMoves.DEFAULT);

    // Codec split into groups — a single RecordCodecBuilder tops out at 16 fields.
    private record Head(List<Integer> airSteps, List<Float> stepCost, List<Float> fallReduction,
            List<Float> sprintJump, float wallSecondsLow, float wallSecondsHigh, float wallCost,
            float glideCost, float glideFallPerTick, float glideForward) {}

    /**
     * Holds 14 fields, inside the 16-field limit of one group.
     */
    private record Body(int glideRealm, float treadCost, float treadClimb, int treadRealm, float airRegen,
            float hoverCost, float hoverSpeed, float cruiseCostMin, float cruiseCostMax,
            float cruiseSpeed, float burstCost, float burstSpeed,
            int flightRealm, int freeFlightRealm) {}

    /**
     * Holds 12 fields; pvpAllowed lives here because Body is near the limit.
     */
    private record Tail(float burstSeconds, float sonicFraction, float topSpeed,
            float descentSeconds, float descentPerTick, float throttleSeconds, float launchBoost,
            float crushGravity, float crushTerminal, float crushFallCapHearts, float crushSlow,
            boolean pvpAllowed) {}

    /**
     * Keys wall_seconds_l4 and wall_seconds_l5 feed wallSecondsLow and wallSecondsHigh;
     * wallSeconds switches at realm 5.
     */
    private static final MapCodec<Head> HEAD = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.listOf().fieldOf("air_steps").forGetter(Head::airSteps),
            Codec.FLOAT.listOf().fieldOf("step_cost").forGetter(Head::stepCost),
            Codec.FLOAT.listOf().fieldOf("fall_reduction").forGetter(Head::fallReduction),
            Codec.FLOAT.listOf().fieldOf("sprint_jump").forGetter(Head::sprintJump),
            Codec.FLOAT.fieldOf("wall_seconds_l4").forGetter(Head::wallSecondsLow),
            Codec.FLOAT.fieldOf("wall_seconds_l5").forGetter(Head::wallSecondsHigh),
            Codec.FLOAT.fieldOf("wall_cost_per_s").forGetter(Head::wallCost),
            Codec.FLOAT.fieldOf("glide_cost_per_s").forGetter(Head::glideCost),
            Codec.FLOAT.fieldOf("glide_fall_per_tick").forGetter(Head::glideFallPerTick),
            Codec.FLOAT.fieldOf("glide_forward_per_s").forGetter(Head::glideForward)
    ).apply(i, Head::new));

    private static final MapCodec<Body> BODY = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("glide_realm").forGetter(Body::glideRealm),
            Codec.FLOAT.fieldOf("tread_cost_per_s").forGetter(Body::treadCost),
            Codec.FLOAT.fieldOf("tread_climb_blocks").forGetter(Body::treadClimb),
            Codec.INT.fieldOf("tread_realm").forGetter(Body::treadRealm),
            Codec.FLOAT.fieldOf("air_regen").forGetter(Body::airRegen),
            Codec.FLOAT.fieldOf("hover_cost_per_s").forGetter(Body::hoverCost),
            Codec.FLOAT.fieldOf("hover_speed").forGetter(Body::hoverSpeed),
            Codec.FLOAT.fieldOf("cruise_cost_min").forGetter(Body::cruiseCostMin),
            Codec.FLOAT.fieldOf("cruise_cost_max").forGetter(Body::cruiseCostMax),
            Codec.FLOAT.fieldOf("cruise_speed").forGetter(Body::cruiseSpeed),
            Codec.FLOAT.fieldOf("burst_cost_per_s").forGetter(Body::burstCost),
            Codec.FLOAT.fieldOf("burst_speed").forGetter(Body::burstSpeed),
            Codec.INT.fieldOf("flight_realm").forGetter(Body::flightRealm),
            Codec.INT.fieldOf("free_flight_realm").forGetter(Body::freeFlightRealm)
    ).apply(i, Body::new));

    private static final MapCodec<Tail> TAIL = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.FLOAT.fieldOf("burst_seconds").forGetter(Tail::burstSeconds),
            Codec.FLOAT.fieldOf("sonic_fraction").forGetter(Tail::sonicFraction),
            Codec.FLOAT.fieldOf("top_speed").forGetter(Tail::topSpeed),
            Codec.FLOAT.fieldOf("descent_seconds").forGetter(Tail::descentSeconds),
            Codec.FLOAT.fieldOf("descent_per_tick").forGetter(Tail::descentPerTick),
            Codec.FLOAT.fieldOf("throttle_seconds").forGetter(Tail::throttleSeconds),
            Codec.FLOAT.fieldOf("launch_boost").forGetter(Tail::launchBoost),
            Codec.FLOAT.fieldOf("crush_gravity").forGetter(Tail::crushGravity),
            Codec.FLOAT.fieldOf("crush_terminal").forGetter(Tail::crushTerminal),
            Codec.FLOAT.fieldOf("crush_fall_cap_hearts").forGetter(Tail::crushFallCapHearts),
            Codec.FLOAT.fieldOf("crush_slow").forGetter(Tail::crushSlow),
            Codec.BOOL.fieldOf("pvp_allowed").forGetter(Tail::pvpAllowed)
    ).apply(i, Tail::new));

    /** Steady flight speed in blocks per second that corresponds to a flying speed of 1. */
    public static final float AIR_STEADY_BLOCKS_PER_SECOND = 198.17778f;
    /** Blocks climbed per tick while lifting. */
    public static final float LIFT_PER_TICK = 0.3f;

    /**
     * Split codec: the groups are nested under "steps", "flight" and "limits";
     * "leap" and "dash" are optional and fall back to their defaults.
     */
    public static final Codec<QinggongProfile> CODEC = RecordCodecBuilder.create(i -> i.group(
            HEAD.codec().fieldOf("steps").forGetter(p -> new Head(p.airSteps, p.stepCost, p.fallReduction,
                    p.sprintJump, p.wallSecondsLow, p.wallSecondsHigh, p.wallCost,
                    p.glideCost, p.glideFallPerTick, p.glideForward)),
            BODY.codec().fieldOf("flight").forGetter(p -> new Body(p.glideRealm, p.treadCost, p.treadClimb,
                    p.treadRealm, p.airRegen, p.hoverCost, p.hoverSpeed, p.cruiseCostMin,
                    p.cruiseCostMax, p.cruiseSpeed, p.burstCost, p.burstSpeed,
                    p.flightRealm, p.freeFlightRealm)),
            TAIL.codec().fieldOf("limits").forGetter(p -> new Tail(p.burstSeconds, p.sonicFraction,
                    p.topSpeed, p.descentSeconds, p.descentPerTick, p.throttleSeconds,
                    p.launchBoost, p.crushGravity, p.crushTerminal, p.crushFallCapHearts,
                    p.crushSlow, p.pvpAllowed)),
            ChargedMoves.Leap.CODEC
                    .optionalFieldOf("leap", ChargedMoves.Leap.DEFAULT).forGetter(p -> p.moves.leap()),
            ChargedMoves.Dash.CODEC
                    .optionalFieldOf("dash", ChargedMoves.Dash.DEFAULT).forGetter(p -> p.moves.dash())
    ).apply(i, (h, b, t, leap, dash) -> new QinggongProfile(
            h.airSteps, h.stepCost, h.fallReduction, h.sprintJump,
            h.wallSecondsLow, h.wallSecondsHigh, h.wallCost,
            h.glideCost, h.glideFallPerTick, h.glideForward,
            b.glideRealm, b.treadCost, b.treadClimb, b.treadRealm, b.airRegen, b.hoverCost, b.hoverSpeed,
            b.cruiseCostMin, b.cruiseCostMax, b.cruiseSpeed, b.burstCost, b.burstSpeed,
            b.flightRealm, b.freeFlightRealm,
            t.burstSeconds, t.sonicFraction, t.topSpeed, t.descentSeconds, t.descentPerTick,
            t.throttleSeconds, t.launchBoost, t.crushGravity, t.crushTerminal, t.crushFallCapHearts,
            t.crushSlow, t.pvpAllowed,
            new ChargedMoves(leap, dash))));

    /**
     * Throws on NaN and both infinities; a finite value below min is raised to min instead of
     * failing.
     */
    private static float atLeast(float v, float min) { if (!Float.isFinite(v)) throw new IllegalArgumentException("qinggong number is not finite"); return Math.max(min, v); }

    /**
     * The list must hold exactly REALMS entries, otherwise it throws; a null element throws
     * NullPointerException on unboxing. Negatives become 0, and the result is an unmodifiable
     * copy.
     */
    private static List<Float> floats(List<Float> in) {
        if (in == null || in.size() != REALMS) throw new IllegalArgumentException("qinggong list must have 10 realms");
        List<Float> out = new ArrayList<>(REALMS);
        for (float v : in) out.add(atLeast(v, 0.0f));
        return List.copyOf(out);
    }

    /**
     * Same rule as floats: exactly REALMS entries, negatives raised to 0, unmodifiable copy. Ints
     * are always finite, so only the size is checked.
     */
    private static List<Integer> ints(List<Integer> in) {
        if (in == null || in.size() != REALMS) throw new IllegalArgumentException("qinggong list must have 10 realms");
        List<Integer> out = new ArrayList<>(REALMS);
        for (int v : in) out.add(Math.max(0, v));
        return List.copyOf(out);
    }

    /**
     * Every profile, whether decoded, built in code or DEFAULT itself, passes through here. Any
     * NaN or infinite float throws IllegalArgumentException; the rest are clamped silently, never
     * rejected. A null moves falls back to ChargedMoves.DEFAULT.
     */
    public QinggongProfile {
        airSteps = ints(airSteps); stepCost = floats(stepCost); fallReduction = floats(fallReduction); sprintJump = floats(sprintJump);
        wallSecondsLow = atLeast(wallSecondsLow, 0); wallSecondsHigh = atLeast(wallSecondsHigh, 0); wallCost = atLeast(wallCost, 0);
        glideCost = atLeast(glideCost, 0); glideFallPerTick = atLeast(glideFallPerTick, 0); glideForward = atLeast(glideForward, 0); glideRealm = Math.clamp(glideRealm, 1, 9);
        // airRegen and crushSlow are checked for finiteness first and then held to 0..1, so a
        // value of 1.5 loads as 1 rather than failing.
        treadCost = atLeast(treadCost, 0); treadClimb = atLeast(treadClimb, 0); treadRealm = Math.clamp(treadRealm, 1, 9); airRegen = Math.clamp(atLeast(airRegen, 0), 0, 1);
        hoverCost = atLeast(hoverCost, 0); hoverSpeed = atLeast(hoverSpeed, 0); cruiseCostMin = atLeast(cruiseCostMin, 0);
        cruiseCostMax = atLeast(cruiseCostMax, 0); cruiseSpeed = atLeast(cruiseSpeed, 0); burstCost = atLeast(burstCost, 0); burstSpeed = atLeast(burstSpeed, 0);
        // freeFlightRealm is clamped against the already-clamped flightRealm, so this order
        // matters: it can never sit below flightRealm, and it may reach 10 while flightRealm stops
        // at 9. Swapping the two statements would clamp against the raw input.
        flightRealm = Math.clamp(flightRealm, 1, 9); freeFlightRealm = Math.clamp(freeFlightRealm, flightRealm, 10);
        // sonicFraction has a floor of 0.05, so a configured 0 still gives a sonic speed of 5% of
        // the top cap.
        burstSeconds = atLeast(burstSeconds, 0); sonicFraction = Math.clamp(atLeast(sonicFraction, 0), 0.05f, 1);
        // atLeast(topSpeed, 1) already returns at least 1 or throws on NaN/infinity, so the outer
        // max never changes the value; the same holds for throttleSeconds, crushGravity and
        // crushTerminal.
        topSpeed = Math.max(1, atLeast(topSpeed, 1)); descentSeconds = atLeast(descentSeconds, 0); descentPerTick = atLeast(descentPerTick, 0); throttleSeconds = Math.max(0.2f, atLeast(throttleSeconds, 0.2f));
        launchBoost = atLeast(launchBoost, 0); crushGravity = Math.max(1, atLeast(crushGravity, 1)); crushTerminal = Math.max(0.5f, atLeast(crushTerminal, 0.5f));
        crushFallCapHearts = atLeast(crushFallCapHearts, 0); crushSlow = Math.clamp(atLeast(crushSlow, 0), 0, 1);
        moves = moves != null ? moves : ChargedMoves.DEFAULT;
    }

    /**
     * Realms below 0 read the realm 0 entry, and realms above 9 read the realm 9 entry.
     */
    private static int idx(int realm) { return Math.clamp(realm, 0, REALMS - 1); }

    // --- per-realm accessors (all clamp realm to 0..9) ---

    /** Air steps available at a realm. */
    public int airSteps(int realm) { return airSteps.get(idx(realm)); }
    /** Cost of one air step at a realm. */
    public float stepCost(int realm) { return stepCost.get(idx(realm)); }

    /** Fall blocks negated at a realm. */
    public float fallReduction(int realm) { return fallReduction.get(idx(realm)); }

    /** Sprint-jump bonus at a realm. */
    public float sprintJump(int realm) { return sprintJump.get(idx(realm)); }

    /** Wall-run length in seconds: the high value from realm 5 on, the low value before. */
    public float wallSeconds(int realm) { return realm >= 5 ? wallSecondsHigh : wallSecondsLow; }

    /** Cruise cost interpolated between the min and max by the clamped throttle. */
    public float cruiseCost(float throttle) {
        // Throttle outside 0..1 is clamped, so with the defaults 0.5 costs 8 + (12 - 8) * 0.5 = 10
        // and 2.0 costs 12. If min exceeds max the cost falls as throttle rises.
        float t = Math.clamp(throttle, 0, 1);
        return cruiseCostMin + (cruiseCostMax - cruiseCostMin) * t;
    }

    /** Cost per second of a flight mode; modes without a cost return 0. */
    public float costPerSecond(FlightMode mode, float throttle) {
        // Any mode without its own case, including any constant added later, costs 0.
        return switch (mode) {
            case WALL -> wallCost;
            case GLIDE -> glideCost;
            case TREAD -> treadCost;
            case HOVER -> hoverCost;
            case CRUISE -> cruiseCost(throttle);
            case BURST -> burstCost;
            default -> 0f;
        };
    }

    /** Steady move speed in blocks per second for a mode, limited by the top cap (at least 1). */
    public float speedBlocksPerSecond(FlightMode mode, float throttle, float topCap) {
        // topCap below 1 is raised to 1, so every mode except the default case returns at least
        // min(its speed, 1).
        float cap = Math.max(1, topCap);
        return switch (mode) {
            // Wall movement uses a fixed 6 blocks per second and ignores the profile.
            case WALL -> Math.min(6.0f, cap);
            case GLIDE -> Math.min(glideForward, cap);
            // Treading runs 20% above hover speed: 11 * 1.2 = 13.2 with the defaults.
            case TREAD -> Math.min(hoverSpeed * 1.2f, cap);
            case HOVER -> Math.min(hoverSpeed, cap);
            case CRUISE -> Math.min(cruiseSpeed * Math.clamp(throttle, 0, 1), cap);
            case BURST -> Math.min(burstSpeed, cap);
            default -> 0f;
        };
    }

    /** Flight speed scale: 1.25 from realm 9 on, 1 below. */
    public static float realmScale(int realm) { return realm >= 9 ? 1.25f : 1.0f; }

    /** Top flight speed for a realm: the scaled burst speed, limited by the top cap. */
    public float flyTop(int realm, float topCap) {
        // With the defaults, realm 9 gives 40 * 1.25 = 50 before the cap; realm 8 gives 40.
        return Math.min(burstSpeed * realmScale(realm), Math.max(1, topCap));
    }

    /** Flight speed: from the scaled hover (or cruise when sprinting) speed up to flyTop, by throttle. */
    public float flySpeed(int realm, float throttle, boolean sprint, float topCap) {
        float top = flyTop(realm, topCap);
        // The starting speed is capped at top, so top - from never goes negative. With the
        // defaults, realm 9, sprinting and a cap of 100: from = 22 * 1.25 = 27.5, top = 50, and
        // throttle 0.5 gives 38.75.
        float from = Math.min((sprint ? cruiseSpeed : hoverSpeed) * realmScale(realm), top);
        return from + (top - from) * Math.clamp(throttle, 0, 1);
    }

    /** Converts a steady speed in blocks per second to a flying speed value. */
    public static float flyingAccel(float blocksPerSecond) {
        // Negative input gives 0. For example, 40 blocks per second becomes about 0.2018.
        return Math.max(0f, blocksPerSecond) / AIR_STEADY_BLOCKS_PER_SECOND;
    }

    /** Ticks needed to climb the tread height at the lift rate. */
    public int liftTicks() { return Math.max(0, Math.round(treadClimb / LIFT_PER_TICK)); }

    /** Blocks per second to blocks per tick. */
    public static float blocksPerTick(float blocksPerSecond) { return blocksPerSecond / 20.0f; }

    /** Sonic speed: the sonic fraction of the top cap. */
    public float sonicBlocksPerSecond(float topCap) { return Math.max(1, topCap) * sonicFraction; }

    /** Fall blocks for the crush cap: 3 blocks plus two per capped heart. */
    public float crushFallBlocks() { return 3.0f + crushFallCapHearts * 2.0f; }

    /**
     * Whether the owner is stronger than the target: the higher realm wins;
     * at equal realm the owner needs strictly more inner energy.
     */
    public static boolean stronger(int ownerRealm, float ownerInner,
                                   int targetRealm, float targetInner) {
        // The realm comparison decides on its own; inner energy counts only when the realms are
        // equal. With equal realms, neither side is stronger when the two values are within 0.001.
        if (ownerRealm != targetRealm) return ownerRealm > targetRealm;
        // Small margin so near-equal values don't count as stronger.
        return ownerInner > targetInner + 0.001f;
    }
}
