package com.syrobex.murimcraft.entity.cart;

/**
 * The cart's pure rules: straight calculations, no entity, no level.
 */
public final class CartPhysics {
    /** Where the shafts rest when no puller holds them. */
    public static final float PARKED_SHAFT_PITCH = 25.0F;

    /** The wagon's wheelbase: the distance between front and rear axle. */
    public static final double AXLE_GAP = 1.375;

    /** How far each axle sits from the body's centre along the bed. */
    public static final double AXLE_REACH = 0.6875;

    /** How far the floor may tip, nose up and down. */
    public static final float MAX_AXLE_PITCH = 30.0F;

    /** How far the shaft may swing up or down on its hitch. */
    public static final float MAX_SHAFT_PITCH = 35.0F;

    /** Share of the remaining pitch taken each step when smoothing. */
    public static final float PITCH_BLEND = 0.35F;

    public static final double CATCH_STEP = 0.9;
    public static final int MAX_PIECES = 8;

    /** The farthest the cart is moved toward its mark in one step. */
    public static final double RIGID_REACH = 7.2;
    public static final double SNAP_GAP = 6.0;
    public static final double REGROUP = 24.0;
    public static final int STUCK_TICKS = 20;
    public static final double SLACK = 2.0;
    public static final int LOST_TICKS = 60;
    public static final double SIGHT_RANGE = 12.0;
    public static final int SIGHT_TICKS = 40;

    /** Closer than this to its mark, the cart holds still. */
    private static final double DEADBAND = 0.2;
    public static final double PAIR_GAP = 1.15;
    public static final double ROW_GAP = 2.5;

    private CartPhysics() {}

    /** Distance kept between the puller and the cart's hitch point. */
    public static double spacing(float cartLength, float pullerWidth) {
        // Worked example: a 3-long cart behind a 1.4-wide puller keeps max(1.7 + 0.7, 1.5 + 1.15)
        // = 2.65.
        return Math.max(1.7 + 0.5 * pullerWidth, cartLength * 0.5 + 1.15);
    }

    /** Travel speed: a team pulls at its own pace, and the load slows it less the more pairs share it. */
    public static float travelSpeed(int pullers, float fill, float oneHorse, float team) {
        float teamFactor = pullers >= 2 ? team : oneHorse;
        float clamped = Math.max(0.0F, Math.min(1.0F, fill));
        // Pullers are counted in pairs, rounding up, so 3 pullers make 2 pairs and a single puller
        // still counts as one pair.
        int pairs = Math.max(1, (pullers + 1) / 2);
        // A full load with 4 pullers (2 pairs) gives teamFactor * (1 - 0.25 / 2) = 0.875 of the
        // team pace; fill is clamped to 0..1 first.
        return teamFactor * (1.0F - 0.25F * clamped / pairs);
    }

    /**
     * With three or more pullers, one row stands behind the lead.
     */
    public static int rowsBehind(int pullers) {
        return pullers >= 3 ? 1 : 0;
    }

    /** Unit direction from the lead toward the cart; straight behind the lead's yaw when they overlap. */
    public static double[] rowBack(double leadX, double leadZ, double cartX, double cartZ, float leadYaw) {
        double dx = cartX - leadX;
        double dz = cartZ - leadZ;
        double len = Math.hypot(dx, dz);
        // When lead and cart nearly overlap the direction is undefined, so the lead's yaw picks
        // "behind" instead of dividing by a near-zero length.
        if (len < 0.001) {
            double rad = Math.toRadians(leadYaw);
            return new double[]{Math.sin(rad), -Math.cos(rad)};
        }
        return new double[]{dx / len, dz / len};
    }

    /**
     * Yaw in degrees whose sine and negated cosine give back the direction (dx, dz), matching
     * rowBack and behind.
     */
    public static float yawToward(double dx, double dz) {
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** The floor's pitch from the two axle heights, limited to MAX_AXLE_PITCH. */
    public static float axlePitch(double frontY, double rearY, double axleGap) {
        // A zero or negative wheelbase has no slope to measure, so the floor stays level.
        if (axleGap < 0.0001) {
            return 0.0F;
        }
        double rise = frontY - rearY;
        // The rise is capped rather than the angle, so the atan2 below never exceeds
        // MAX_AXLE_PITCH; a 1.375 gap allows about 0.79 of rise.
        double limit = axleGap * Math.tan(Math.toRadians(MAX_AXLE_PITCH));
        if (rise > limit) {
            rise = limit;
        } else if (rise < -limit) {
            rise = -limit;
        }
        return (float) Math.toDegrees(Math.atan2(rise, axleGap));
    }

    /** The highest surface a wheel can reach from its axle height, or the axle height if none is in range. */
    public static double wheelContact(double axleY, double... tops) {
        double best = Double.NaN;
        for (double top : tops) {
            // A top counts only from 1.25 below to 1.01 above the axle; the negated comparisons
            // also drop NaN tops.
            if (!(top > axleY + 1.01) && !(top < axleY - 1.25) && (Double.isNaN(best) || top > best)) {
                best = top;
            }
        }
        return Double.isNaN(best) ? axleY : best;
    }

    public static float smoothPitch(float current, float target) {
        // Each call closes 35% of the gap: from 0 toward 20 it goes 7, then 11.55, nearing the
        // target without overshooting.
        return current + (target - current) * PITCH_BLEND;
    }

    /** The shaft's yaw relative to the cart and its pitch, from the hitch toward the puller. */
    public static float[] shaftAngles(double hitchX, double hitchY, double hitchZ, float cartYaw, double horseX,
            double horseY, double horseZ) {
        double dx = horseX - hitchX;
        double dy = horseY - hitchY;
        double dz = horseZ - hitchZ;
        float abs = yawToward(dx, dz);
        // The relative yaw is wrapped to [-180, 180) so a shaft dead ahead reads near 0 whatever
        // the cart's absolute yaw.
        float rel = wrap(abs - cartYaw);
        float pitch = (float) Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        return new float[]{rel, pitch};
    }

    /** The move that brings the cart to its mark behind the puller. */
    public static Follow steer(double cartX, double cartY, double cartZ, double pullerX, double pullerY, double pullerZ,
            float pullerYaw, boolean pullerOnGround, double spacing, double[][] trail, int stuckTicks) {
        double[] at = behind(pullerX, pullerY, pullerZ, pullerYaw, spacing, trail);
        double dx = at[0] - cartX;
        // A grounded puller moves the cart only sideways, leaving its height to the cart itself.
        double dy = pullerOnGround ? 0.0 : at[1] - cartY;
        double dz = at[2] - cartZ;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // With no offset the direction is undefined, so the cart keeps the puller's yaw.
        float yaw = dist < 0.0001 ? pullerYaw : yawToward(dx, dz);
        if (dist <= DEADBAND) {
            return new Follow(0.0, 0.0, 0.0, yaw);
        }
        if (stuckTicks >= STUCK_TICKS) {
            // Back away from the mark, swaying to a side that flips every STUCK_TICKS.
            double flat = Math.hypot(dx, dz);
            double bx = flat < 0.0001 ? 1.0 : -dx / flat;
            double bz = flat < 0.0001 ? 0.0 : -dz / flat;
            // Ticks 20 to 39 sway one way, 40 to 59 the other, and so on.
            double side = (stuckTicks / STUCK_TICKS & 1) == 0 ? 1.0 : -1.0;
            // Backs off 0.45 away from the mark plus 0.35 to the side, at right angles.
            return new Follow(bx * 0.45 - bz * 0.35 * side, 0.0, bz * 0.45 + bx * 0.35 * side, yaw);
        }
        // A long gap is scaled down to RIGID_REACH; the direction is kept, so a gap of 14.4 moves
        // half of each axis.
        if (dist > RIGID_REACH) {
            double s = RIGID_REACH / dist;
            dx *= s;
            dy *= s;
            dz *= s;
        }
        return new Follow(dx, dy, dz, yaw);
    }

    public static boolean regroupDue(double gap, int lostTicks, int sightLost) {
        // Any one of the three limits, distance, lost ticks or out-of-sight ticks, is enough.
        return gap > REGROUP || lostTicks >= LOST_TICKS || sightLost >= SIGHT_TICKS;
    }

    public static int pieces(double length) {
        // The small epsilon stops an exact multiple of CATCH_STEP from rounding up an extra piece:
        // 1.8 gives 2, not 3. The result is always 1 to MAX_PIECES.
        return Math.max(1, Math.min(MAX_PIECES, (int) Math.ceil(length / CATCH_STEP - 1e-09)));
    }

    public static boolean snapDue(double slotGap) {
        return slotGap > SNAP_GAP;
    }

    public static float clampShaftPitch(float pitch) {
        return Math.max(-MAX_SHAFT_PITCH, Math.min(MAX_SHAFT_PITCH, pitch));
    }

    public static double[] hitchPoint(double pullerX, double pullerY, double pullerZ, float pullerYaw, double spacing,
            double[][] trail) {
        return behind(pullerX, pullerY, pullerZ, pullerYaw, spacing, trail);
    }

    /**
     * Walks back along the puller's trail, newest point first, by the spacing; whatever is left
     * past the trail's end continues straight behind the puller's yaw.
     */
    private static double[] behind(double pullerX, double pullerY, double pullerZ, float pullerYaw, double spacing,
            double[][] trail) {
        int n = trail == null ? 0 : trail.length;
        double x = pullerX;
        double y = pullerY;
        double z = pullerZ;
        // A negative spacing is treated as zero, which returns the puller's own position.
        double remain = Math.max(0.0, spacing);
        // The trail is passed oldest first, so walking from the end starts at the newest point.
        for (int i = n - 1; i >= 0 && remain > 1e-06; i--) {
            double px = trail[i][0];
            double py = trail[i][1];
            double pz = trail[i][2];
            // Distance is measured flat, so height changes along the trail don't shorten the
            // spacing, though y is still interpolated.
            double seg = Math.hypot(px - x, pz - z);
            // Repeated points, such as while the puller stands still, are skipped.
            if (!(seg < 1e-06)) {
                if (seg >= remain) {
                    double t = remain / seg;
                    return new double[]{x + (px - x) * t, y + (py - y) * t, z + (pz - z) * t};
                }
                remain -= seg;
                x = px;
                y = py;
                z = pz;
            }
        }
        // A short or empty trail is extended straight behind the puller's yaw by whatever spacing
        // is left.
        if (remain > 1e-06) {
            double yawRad = Math.toRadians(pullerYaw);
            x += Math.sin(yawRad) * remain;
            z -= Math.cos(yawRad) * remain;
        }
        return new double[]{x, y, z};
    }

    /** A ring buffer of the puller's recent positions. */
    public static final class Trail {
        static final int CAP = 96;
        private final double[] xs = new double[CAP];
        private final double[] ys = new double[CAP];
        private final double[] zs = new double[CAP];
        private int at;
        private int n;

        public void clear() {
            at = 0;
            n = 0;
        }

        public void push(double x, double y, double z) {
            xs[at] = x;
            ys[at] = y;
            zs[at] = z;
            // Once full, each push overwrites the oldest entry; n stays at CAP.
            at = (at + 1) % CAP;
            if (n < CAP) {
                n++;
            }
        }

        public double[][] oldestFirst() {
            double[][] out = new double[n][3];
            // Adding CAP before the modulo keeps the index non-negative when at < n.
            int start = (at - n + CAP) % CAP;
            for (int i = 0; i < n; i++) {
                int j = (start + i) % CAP;
                out[i][0] = xs[j];
                out[i][1] = ys[j];
                out[i][2] = zs[j];
            }
            return out;
        }
    }

    /** Wraps an angle into [-180, 180). */
    public static float wrap(float degrees) {
        // Java's % keeps the sign, so the result falls in (-360, 360) before the two shifts below.
        float x = degrees % 360.0F;
        if (x >= 180.0F) {
            x -= 360.0F;
        }
        if (x < -180.0F) {
            x += 360.0F;
        }
        return x;
    }

    public record Follow(double dx, double dy, double dz, float yaw) {
        public boolean moves() {
            // A deadband stop returns exact zeros, which is what this test looks for.
            return dx != 0.0 || dy != 0.0 || dz != 0.0;
        }
    }
}
