package com.syrobex.murimcraft.qinggong;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.combat.charge.ChargeModel;
import com.syrobex.murimcraft.combat.motion.MotionMath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The charged leap and dash as tunable data: charge rates, kicks, chains and
 * costs per realm, plus the jump physics they are measured by.
 */
public record ChargedMoves(Leap leap, Dash dash) {

    /** The charged jump: rise time, takeoff and flat kick, chains and costs by realm. */
    public record Leap(
            int minRealm,
            int riseTicks,
            float ratePerRealm,
            float upBase, float upPerRealm, float maxUp,
            float flatBase, float flatPerRealm, float maxFlat,
            float exhaustBase, float exhaustPer,
            int qiRealm, float qiPer,
            List<Integer> chains, int chainWindow, float chainShare) {

        public static final Leap DEFAULT = new Leap(
                1,
                6,
                0.05f,
                // Up.
                0.18f, 0.05f, 1.0f,
                // Flat.
                0.30f, 0.06f, 1.2f,
                // Exhaustion: a base cost plus more the fuller the charge.
                0.20f, 0.80f,
                // Qi, paid only from this realm on.
                3, 0.05f,
                // Chains per realm, then the chain window and share.
                List.of(0, 0, 0, 0, 2, 2, 3, 3, 5, 5), 6, 0.7f);

        public static final Codec<Leap> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("min_realm", DEFAULT.minRealm).forGetter(Leap::minRealm),
                Codec.INT.optionalFieldOf("rise_ticks", DEFAULT.riseTicks).forGetter(Leap::riseTicks),
                Codec.FLOAT.optionalFieldOf("rate_per_realm", DEFAULT.ratePerRealm).forGetter(Leap::ratePerRealm),
                Codec.FLOAT.optionalFieldOf("up_base", DEFAULT.upBase).forGetter(Leap::upBase),
                Codec.FLOAT.optionalFieldOf("up_per_realm", DEFAULT.upPerRealm).forGetter(Leap::upPerRealm),
                Codec.FLOAT.optionalFieldOf("max_up", DEFAULT.maxUp).forGetter(Leap::maxUp),
                Codec.FLOAT.optionalFieldOf("flat_base", DEFAULT.flatBase).forGetter(Leap::flatBase),
                Codec.FLOAT.optionalFieldOf("flat_per_realm", DEFAULT.flatPerRealm).forGetter(Leap::flatPerRealm),
                Codec.FLOAT.optionalFieldOf("max_flat", DEFAULT.maxFlat).forGetter(Leap::maxFlat),
                Codec.FLOAT.optionalFieldOf("exhaustion_base", DEFAULT.exhaustBase).forGetter(Leap::exhaustBase),
                Codec.FLOAT.optionalFieldOf("exhaustion_per_charge", DEFAULT.exhaustPer).forGetter(Leap::exhaustPer),
                Codec.INT.optionalFieldOf("qi_realm", DEFAULT.qiRealm).forGetter(Leap::qiRealm),
                Codec.FLOAT.optionalFieldOf("qi_per_charge", DEFAULT.qiPer).forGetter(Leap::qiPer),
                Codec.INT.listOf().optionalFieldOf("chains", DEFAULT.chains).forGetter(Leap::chains),
                Codec.INT.optionalFieldOf("chain_window", DEFAULT.chainWindow).forGetter(Leap::chainWindow),
                Codec.FLOAT.optionalFieldOf("chain_share", DEFAULT.chainShare).forGetter(Leap::chainShare)
        ).apply(i, Leap::new));

        public Leap {
            // Realm indices run 0..9, the same range the realm helper clamps to.
            minRealm = Math.clamp(minRealm, 0, 9);
            riseTicks = Math.clamp(riseTicks, 2, 20);
            ratePerRealm = Math.clamp(ratePerRealm, 0.0f, 0.5f);
            upBase = Math.max(0.0f, upBase);
            upPerRealm = Math.max(0.0f, upPerRealm);
            // The floor of 0.42 equals JUMP, so the takeoff cap can never drop below a plain jump.
            maxUp = Math.clamp(maxUp, 0.42f, 1.5f);
            flatBase = Math.max(0.0f, flatBase);
            flatPerRealm = Math.max(0.0f, flatPerRealm);
            maxFlat = Math.clamp(maxFlat, 0.0f, 1.5f);
            exhaustBase = Math.max(0.0f, exhaustBase);
            exhaustPer = Math.max(0.0f, exhaustPer);
            qiPer = Math.max(0.0f, qiPer);
            // Always ten entries after this, so chains(realm) can index any clamped realm.
            chains = realms(chains);
            chainWindow = Math.clamp(chainWindow, 0, 40);
            chainShare = Math.clamp(chainShare, 0.0f, 1.0f);
        }

        public float rate(int realm) {
            // 10 / riseTicks scales the rate so a realm-0 charge fills in about riseTicks ticks at
            // the defaults; e.g. 6 ticks and realm 4 give 10/6 × 1.2 = 2.0 before clampRate.
            return ChargeModel.clampRate(
                    (10f / riseTicks) * (1f + ratePerRealm * realm(realm)));
        }

        /** The takeoff speed for charge {@code progress}, capped at {@code maxUp}. */
        public double takeoff(float progress, int realm) {
            float r = realm(realm);
            // At zero charge this is exactly a plain jump; with the defaults a full charge at
            // realm 4 gives 0.42 + 0.18 + 0.20 = 0.80.
            return Math.min(maxUp, JUMP + clamp01(progress) * (upBase + upPerRealm * r));
        }

        /** The height this leap's release will gain — by the jump physics ({@link #riseHeight}). */
        public double height(float progress, int realm) {
            return riseHeight(takeoff(progress, realm));
        }

        /** The flat kick for charge {@code progress}, capped at {@code maxFlat}. */
        public double flat(float progress, int realm) {
            // No charge gives no flat kick; full charge at realm 4 is 0.30 + 0.24 = 0.54, under
            // the 1.2 cap.
            return Math.min(maxFlat, clamp01(progress) * (flatBase + flatPerRealm * realm(realm)));
        }

        /** How many leaps this realm can chain mid-air. */
        public int chains(int realm) {
            return chains.get(realm(realm));
        }

        /** Exhaustion for a leap of charge {@code progress}. */
        public float exhaustion(float progress) {
            return exhaustBase + exhaustPer * clamp01(progress);
        }

        /** Qi cost for charge {@code progress} — zero below {@code qiRealm}. */
        public float qi(float progress, int realm) {
            // Checked on the raw realm, unclamped, so a realm above 9 still pays.
            return realm >= qiRealm ? qiPer * clamp01(progress) : 0f;
        }
    }

    public record Dash(
            float rateBase, float ratePerRealm,
            float stepSpeed, float stepAir, float stepShare,
            int qiRealm, float basicDistance, float basicSpeed,
            List<Integer> chains, int chainWindow,
            float exhaustBase, float exhaustPer,
            int iframeCap) {

        public static final Dash DEFAULT = new Dash(
                1.0f, 0.05f,
                0.60f, 1.30f, 0.30f,
                3, 3.0f, 16.0f,
                List.of(0, 0, 0, 0, 2, 2, 3, 3, 5, 5), 6,
                0.10f, 0.40f,
                6);

        public static final Codec<Dash> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.optionalFieldOf("rate_base", DEFAULT.rateBase).forGetter(Dash::rateBase),
                Codec.FLOAT.optionalFieldOf("rate_per_realm", DEFAULT.ratePerRealm).forGetter(Dash::ratePerRealm),
                Codec.FLOAT.optionalFieldOf("step_speed", DEFAULT.stepSpeed).forGetter(Dash::stepSpeed),
                Codec.FLOAT.optionalFieldOf("step_air_blocks", DEFAULT.stepAir).forGetter(Dash::stepAir),
                Codec.FLOAT.optionalFieldOf("step_share", DEFAULT.stepShare).forGetter(Dash::stepShare),
                Codec.INT.optionalFieldOf("qi_realm", DEFAULT.qiRealm).forGetter(Dash::qiRealm),
                Codec.FLOAT.optionalFieldOf("basic_distance", DEFAULT.basicDistance).forGetter(Dash::basicDistance),
                Codec.FLOAT.optionalFieldOf("basic_speed", DEFAULT.basicSpeed).forGetter(Dash::basicSpeed),
                Codec.INT.listOf().optionalFieldOf("chains", DEFAULT.chains).forGetter(Dash::chains),
                Codec.INT.optionalFieldOf("chain_window", DEFAULT.chainWindow).forGetter(Dash::chainWindow),
                Codec.FLOAT.optionalFieldOf("exhaustion_base", DEFAULT.exhaustBase).forGetter(Dash::exhaustBase),
                Codec.FLOAT.optionalFieldOf("exhaustion_per_charge", DEFAULT.exhaustPer).forGetter(Dash::exhaustPer),
                Codec.INT.optionalFieldOf("iframe_cap", DEFAULT.iframeCap).forGetter(Dash::iframeCap)
        ).apply(i, Dash::new));

        public Dash {
            // The base rate gets the same bounds as every computed rate.
            rateBase = ChargeModel.clampRate(rateBase);
            ratePerRealm = Math.clamp(ratePerRealm, 0.0f, 0.5f);
            stepSpeed = Math.clamp(stepSpeed, 0.0f, 1.5f);
            stepAir = Math.clamp(stepAir, 0.0f, 8.0f);
            stepShare = Math.clamp(stepShare, 0.0f, 1.0f);
            basicDistance = Math.clamp(basicDistance, 0.0f, 16.0f);
            basicSpeed = Math.clamp(basicSpeed, 1.0f, 30.0f);
            chains = realms(chains);
            chainWindow = Math.clamp(chainWindow, 0, 40);
            exhaustBase = Math.max(0.0f, exhaustBase);
            exhaustPer = Math.max(0.0f, exhaustPer);
            iframeCap = Math.clamp(iframeCap, 0, 20);
        }

        public float rate(int realm) {
            return ChargeModel.clampRate(rateBase * (1f + ratePerRealm * realm(realm)));
        }

        /** The charged step as a factor of the kick: a tap is {@code stepShare} of the kick, full charge exactly the kick. */
        public double factor(float progress) {
            // With the default share 0.30 a tap gives 0.30 of the kick and half charge 0.65.
            return stepShare + (1f - stepShare) * clamp01(progress);
        }

        /** The full step's speed: {@code stepSpeed} on the ground, in the air the kick that carries {@code stepAir} blocks at air friction. */
        public double stepKick(boolean grounded) {
            return grounded
                    ? stepSpeed
                    : MotionMath.kickFor(stepAir, 0.91);
        }

        public int chains(int realm) {
            return chains.get(realm(realm));
        }
    }

    public static final ChargedMoves DEFAULT = new ChargedMoves(Leap.DEFAULT, Dash.DEFAULT);

    public static final double JUMP = 0.42;
    public static final double GRAVITY = 0.08;
    public static final double DRAG = 0.98;

    /** Ticks of holding that still count as a tap. */
    public static final int TAP_TICKS = 2;

    /** Whether {@code charge} is no more than {@link #TAP_TICKS} ticks of holding at {@code rate}. */
    public static boolean tap(float charge, float rate) {
        // The small epsilon keeps float rounding from turning an exact TAP_TICKS charge into a
        // non-tap.
        return charge <= ChargeModel.charge(TAP_TICKS, rate) + 1.0e-4f;
    }

    /** The blocks a leap rising at {@code v} will gain, stepping {@code v ← (v − g)·drag} each tick. */
    public static double riseHeight(double v) {
        double h = 0;
        // Capped at 200 ticks so a huge speed still returns; the height is summed before each
        // tick's gravity and drag.
        for (int i = 0; i < 200 && v > 0; i++) {
            h += v;
            v = (v - GRAVITY) * DRAG;
        }
        return h;
    }

    /** The speed that gains {@code height} blocks — bisected on the same physics. */
    public static double riseSpeed(double height) {
        if (height <= 0) return 0;
        double lo = 0;
        // The answer is capped at 3.0, so any height beyond riseHeight(3.0) gets 3.0.
        double hi = 3.0; // upper bound of the search
        // Forty halvings shrink the 3.0 range to under 3e-12, well below a block's precision.
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) / 2;
            if (riseHeight(mid) < height) lo = mid;
            else hi = mid;
        }
        // Returns the upper end, so the speed found reaches at least the asked height.
        return hi;
    }

    /** The release velocity that adds the rest of {@code target} blocks to a leap that already gained {@code rising}, capped at {@code maxUp}. */
    public static double releaseSpeed(double target, double rising, double maxUp) {
        // If the leap already rose as high as target, the rest is zero or below and the release
        // speed is 0.
        return Math.min(maxUp, riseSpeed(target - Math.max(0, rising)));
    }

    /**
     * The wish direction from the camera's yaw and the forward/strafe input,
     * normalised, with a tiny deadzone that yields no direction. Pure.
     */
    public static Vec3 inputDirection(float yawDeg, double fwd, double strafe) {
        double yaw = Math.toRadians(yawDeg);
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        // The input is rotated by the yaw on the x/z plane; y stays 0.
        Vec3 v = new Vec3(strafe * cos - fwd * sin, 0, fwd * cos + strafe * sin);
        // The 1e-8 squared threshold stands in for zero, since normalising a null vector would
        // divide by zero.
        return v.lengthSqr() < 1e-8 ? Vec3.ZERO : v.normalize();
    }

    /**
     * Spreads a per-realm list over the ten realms, repeating its last entry
     * and clamping each to 0..16; a missing or empty list gives zeros.
     */
    private static List<Integer> realms(List<Integer> in) {
        List<Integer> out = new ArrayList<>(10);
        for (int r = 0; r < 10; r++) {
            // A short list repeats its last entry, e.g. [0, 2] gives [0, 2, 2, 2, 2, 2, 2, 2, 2,
            // 2].
            out.add(in == null || in.isEmpty()
                    ? 0 : Math.clamp(in.get(Math.min(r, in.size() - 1)), 0, 16));
        }
        return List.copyOf(out);
    }

    private static int realm(int r) { return Math.clamp(r, 0, 9); }

    private static float clamp01(float p) {
        // NaN counts as no charge instead of flowing into speeds and costs.
        return Float.isNaN(p) ? 0f : Math.clamp(p, 0f, 1f);
    }
}
