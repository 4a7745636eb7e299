package com.syrobex.murimcraft.war.mass;

/**
 * Moves a figure smoothly toward a target that is either reported with a velocity (and
 * extrapolated between reports) or placed directly. Speed and acceleration are capped so
 * the figure walks rather than jumps; errors beyond {@link #SNAP} are snapped instead.
 * Also tracks whether the figure is walking and turns its yaw gradually.
 */
public final class AgentFollow {

    /** Expected reporting interval in ticks, chosen by distance (see {@link #expected}). */
    public static final int FAST = 4, MIDDLE = 12, SLOW = 40;
    /**
     * Distances at which the expected interval moves from FAST to MIDDLE and from MIDDLE to SLOW;
     * expected() adds 16 blocks before comparing, so a figure 30 blocks away already counts as
     * MIDDLE.
     */
    public static final double NEAR = 40.0, MID = 96.0;

    /** Speed limit while not walking, or while a walking man still has to turn sharply. */
    public static final double STEP = 0.05;
    /** Error distance at which a man starts walking even when the target is still. */
    public static final double WALK_GAP = 0.6;

    /** Errors beyond this are snapped rather than walked. */
    public static final double SNAP = 16.0;
    /** Pull toward the target per tick, as a fraction of the error. */
    public static final double GAIN = 0.15;
    /** Maximum change of velocity per tick. */
    public static final double ACCEL = 0.05;
    /** Speed allowed above the target's own speed... */
    public static final double EXTRA = 0.04;
    /** ...plus this much per block of error. */
    public static final double PER_BLOCK = 0.02;
    /** Lowest speed cap. */
    public static final double MIN_CAP = 0.08;
    /** Highest speed cap, unless the target itself moves faster. */
    public static final double CEIL = 0.24849999999999997;
    /** Ticks past the expected interval that a report is still extrapolated. */
    public static final int OVERRUN = 3;

    /** Speed allowed above a placed target's own speed. */
    static final double PLACE_RUN = 0.13;
    /** A step between placements longer than this is a jump, not a velocity. */
    static final double PLACE_JUMP = 0.3;

    /** Facing: a walking man whose heading is off by more than TURN_FIRST degrees slows
     *  to STEP; each tick he turns TURN_SHARE of the remaining angle, at most TURN_MAX. */
    public static final float TURN_FIRST = 60f, TURN_SHARE = 0.5f, TURN_MAX = 30f;
    /** Speeds at which a man starts and stops walking. */
    public static final double FACE_FROM = 0.06, FACE_OFF = 0.035;

    /** Expected reporting interval for a figure this far away. */
    public static int expected(double dist) { return dist + 16.0 < NEAR ? FAST : dist + 16.0 < MID ? MIDDLE : SLOW; }

    /**
     * The man's own position and velocity, in blocks and blocks per tick.
     */
    public double x, z, vx, vz;
    // Target position and its velocity.
    public double tx, tz, tvx, tvz;
    // Ticks since the last report, and the interval within which the next one is expected.
    int since, interval = FAST;
    // Ticks since the last report or placement.
    int heard;
    // Whether a position has been set at all, and whether the target comes from placements.
    boolean placed, atPlace;
    /**
     * NaN marks that no earlier placement exists to measure a step from; lastPz is only read when
     * lastPx is a number.
     */
    double lastPx = Double.NaN, lastPz;

    /** Puts the man at rest at the given position, with the target on him. */
    public void put(double x, double z) {
        // Target and man start at the same point, so the first step sees zero error and neither
        // walks nor snaps.
        this.tx = this.x = x;
        this.tz = this.z = z;
        this.tvx = tvz = this.vx = vz = 0;
        // Clearing the wanted velocity stops face() from aiming at a heading left over from before
        // the move.
        placed = true; walking = false; goz = gox = 0;
        // The next placement measures no velocity from an older one.
        lastPx = Double.NaN;
    }

    public boolean placed() { return placed; }

    /**
     * Without an interval, the next report is assumed to come after FAST ticks.
     */
    public void report(double x, double z, double vx, double vz, int age) {
        report(x, z, vx, vz, age, FAST);
    }

    /** Takes a reported position and velocity that is `age` ticks old; `expected` is the
     *  interval until the next report. */
    public void report(double x, double z, double vx, double vz, int age, int expected) {
        // Age is clamped to 0..OVERRUN, so a stale or negative age never extrapolates more than
        // three ticks ahead; an age of 10 counts as 3.
        age = Math.max(0, Math.min(OVERRUN, age));
        // The first report both places the man and gives him the reported velocity, so he starts
        // moving instead of accelerating from rest.
        if (!placed) {
            put(x + vx * age, z + vz * age);
            this.vx = vx;
            this.vz = vz;
        }
        // The wait is the larger of the announced interval and the actual gap since the last
        // report, capped at 60; a report 20 ticks late with expected 4 gives interval 20.
        interval = Math.max(Math.max(1, expected), Math.min(60, heard > 0 ? heard : 0));
        tx = x + vx * age;
        tz = z + vz * age;
        tvx = vx;
        tvz = vz;
        // Both counters start at the age, so ticks already spent in transit count toward the wait.
        heard = age;
        since = age;
        atPlace = false;
        // After a report, the next placement measures no step from an older placement.
        lastPx = Double.NaN;
    }

    /** Extends the wait for the next report without changing the target. */
    public void hold(int expected) {
        if (placed && !atPlace) {
            // The wait is measured from the last report, so since is added; after this heard
            // restarts so a later hold does not count the same gap twice.
            interval = since + Math.max(Math.max(1, expected), Math.min(60, heard > 0 ? heard : 0));
            heard = 0;
        }
    }

    /**
     * True only while the target comes from reports rather than placements.
     */
    public boolean reported() { return placed && !atPlace; }

    /** Sets the target directly; the velocity is taken from the step since the last placement. */
    public void place(double px, double pz) {
        if (!placed) put(px, pz);
        double svx = 0, svz = 0;
        // A velocity is only measured between two consecutive placements; the first placement
        // after reports starts at rest.
        if (atPlace && !Double.isNaN(lastPx)) {
            svx = px - lastPx; svz = pz - lastPz;
            // For example, a step of 0.4 blocks exceeds PLACE_JUMP and is treated as a teleport
            // with zero velocity.
            if (Math.hypot(svx, svz) > PLACE_JUMP) svx = svz = 0; // a jump, not a pace
        }
        // Coming from reports, the time since the last one becomes the interval.
        if (heard > 0 && !atPlace) interval = Math.max(1, Math.min(60, heard));
        // Placement counters stay at zero, since step() does not advance them for a placed target.
        atPlace = true; heard = 0; since = 0;
        tx = px; tz = pz; tvx = svx; tvz = svz; lastPx = px; lastPz = pz;
    }

    /**
     * One tick: advance the target estimate, then move toward it.
     * @return the man's speed after this tick, or the snapped distance if he snapped.
     */
    public double step() {
        // A report overdue by more than OVERRUN ticks is no longer extrapolated.
        boolean carried = atPlace || since < interval + OVERRUN;
        // fvx and fvz hold the velocity the target is believed to have this tick; it is zero once
        // a report is overdue, so the man stops instead of running on.
        double fvx = carried ? tvx : 0, fvz = carried ? tvz : 0;

        // A placed target is never extrapolated; it already moves by the placement step each time
        // place() is called.
        if (!atPlace) {
            if (carried) { tx += tvx; tz += tvz; }
            since++; heard++;
        }
        double ex = tx - x, ez = tz - z;
        double e = Math.hypot(ex, ez);

        // Placed targets never snap, so a large placement jump is walked at the capped speed
        // instead.
        if (e > SNAP && !atPlace) {
            x = tx; z = tz; vx = fvx; vz = fvz;
            snaps++;
            // Returning the snapped distance instead of a speed lets the caller see how far the
            // man jumped.
            return e;
        }

        double own = Math.hypot(fvx, fvz);
        // Target velocity plus a pull toward the target.
        double wx = fvx + ex * GAIN, wz = fvz + ez * GAIN;
        double w = Math.hypot(wx, wz);
        // Speed cap: grows with the error, bounded by the target's own speed.
        double cap = Math.min(Math.max(own + EXTRA + PER_BLOCK * e, MIN_CAP),
                              Math.max(CEIL, own + 0.01));
        // A placed man may run at most PLACE_RUN faster than the placements move, so he never
        // overtakes them by much.
        if (atPlace) cap = Math.min(cap, own + PLACE_RUN);
        if (w > cap) { wx *= cap / w; wz *= cap / w; }
        // Stand still when the target is still and close.
        if (own < 0.001 && e < 0.03) { wx = wz = 0; }
        // Recomputed after clamping and zeroing, so the walking rules below see the capped speed.
        w = Math.hypot(wx, wz);
        // Facing follows the wanted velocity.
        gox = wx; goz = wz;
        // Starting needs FACE_FROM but stopping needs both speeds below the lower FACE_OFF; the
        // gap keeps him from flickering between walking and standing.
        if (!walking) walking = w > FACE_FROM && (own > FACE_FROM || e > WALK_GAP);
        else if (w < FACE_OFF && Math.hypot(vx, vz) < FACE_OFF) walking = false;
        // A man who is not walking shuffles at STEP at most.
        double lim = walking ? cap : STEP;
        // A walking man who faces far off his heading turns before he speeds up.
        if (walking && faced && w > 0.0001
                && Math.abs(wrap(yawOf(wx, wz) - yaw)) > TURN_FIRST) lim = Math.min(lim, STEP);
        // Scales the wanted velocity down to the limit without changing its direction.
        if (w > lim) { wx *= lim / w; wz *= lim / w; }

        // Accelerate toward that velocity, capped per tick.
        double dx = wx - vx, dz = wz - vz, dl = Math.hypot(dx, dz);
        // Velocity changes by at most ACCEL per tick, so going from rest to the CEIL speed takes
        // at least five ticks.
        if (dl > ACCEL) { dx *= ACCEL / dl; dz *= ACCEL / dl; }
        vx += dx; vz += dz;
        // Position uses the new velocity, so a change shows on the same tick.
        x += vx; z += vz;
        return Math.hypot(vx, vz);
    }

    private boolean walking;

    public boolean walking() { return walking; }

    // --- Facing ---
    public float yaw;
    /**
     * Stays false until face() runs once; before that step() does not slow a walking man for a
     * sharp turn.
     */
    private boolean faced;
    // The wanted velocity from the last step, used to aim the facing.
    private double gox, goz;

    /** Turns toward the reported yaw, or while walking toward the direction of travel,
     *  at a limited rate. */
    public float face(float reported) {
        float want = reported;
        if (walking) {
            // Aims between the current and the wanted velocity, so the facing leans toward where
            // he is turning.
            double hx = vx + gox, hz = vz + goz;
            if (Math.hypot(hx, hz) > 0.001) want = yawOf(hx, hz);
            else if (Math.hypot(gox, goz) > 0.0001) want = yawOf(gox, goz);
        }
        faced = true;
        float d = wrap(want - yaw);
        // The turn is half the remaining angle, capped at 30 degrees; a 100 degree gap turns 30, a
        // 20 degree gap turns 10.
        yaw = wrap(yaw + Math.max(-TURN_MAX, Math.min(TURN_MAX, d * TURN_SHARE)));
        return yaw;
    }

    public boolean faced() { return faced; }

    /**
     * Yaw in degrees where +z is 0 and +x is -90, so atan2 takes -dx.
     */
    public static float yawOf(double dx, double dz) { return (float) Math.toDegrees(Math.atan2(-dx, dz)); }

    /**
     * Brings any angle into [-180, 180) so that differences choose the shorter way round.
     */
    public static float wrap(float d) { d %= 360f; if (d >= 180f) return d - 360f; if (d < -180f) return d + 360f; return d; }

    // Snaps taken, for measurement.
    public static long snaps;
}
