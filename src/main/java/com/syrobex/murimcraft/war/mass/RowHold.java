package com.syrobex.murimcraft.war.mass;

/**
 * Dead reckoning for per-observer rows: a row is only sent when the
 * receiver's prediction from the last sent row (position advanced by
 * velocity) drifts past tolerance, its flags change, or the keyframe
 * interval lapses.
 */
public final class RowHold {
    private RowHold() {}

    /** Ticks between unconditional re-anchors. */
    public static final int KEYFRAME = 100;
    /** Velocity slack (blocks/tick). */
    public static final double DV = 1.0 / 40.0;
    /** Vertical slack (blocks). */
    public static final double DY = 1.0;
    /** Yaw slack (degrees). */
    public static final float YAW = 10f;
    /** Head-yaw slack (degrees). */
    public static final float HEAD = 20f;
    /** Position tolerance by distance band. */
    public static final double TOL_NEAR = 0.15;   // < 40
    public static final double TOL_MID = 0.30;    // < 96
    public static final double TOL_FAR = 0.50;    // beyond

    /** The last row sent to one observer, as the receiver decoded it. */
    public static final class Row {
        double x, z, y;
        double vx, vz;
        float yaw, head;
        int flags = -1;     // sentinel: no row sent yet
        long at = Long.MIN_VALUE;
        /** Tick of the last sent row. */
        public long at() { return at; }
    }

    /**
     * Whether the observer can skip this row: true only when a row was sent
     * before, the flags are unchanged and lack bit 0x10, the keyframe
     * interval has not lapsed, and velocity, height, yaw, head yaw and the
     * predicted horizontal position are all within tolerance.
     */
    public static boolean holds(Row prev, long now,
            double x, double y, double z, double vx, double vz,
            float yaw, float head, int flags, double distance) {
        // flags starts at -1 and at at Long.MIN_VALUE, so the first row always ships; bit 0x10
        // forces a send.
        if (prev.at == Long.MIN_VALUE || prev.flags != flags
                || (flags & 0x10) != 0) return false;   // forced → ship
        long dt = now - prev.at;
        // A clock that did not advance or went backwards also ships.
        if (dt <= 0 || dt >= KEYFRAME) return false;               // re-anchor due
        if (Math.hypot(vx - prev.vx, vz - prev.vz) > DV) return false;
        if (Math.abs(y - prev.y) > DY) return false;
        // Angles are compared wrapped, so 359° and 1° are close.
        if (Math.abs(AgentFollow.wrap(yaw - prev.yaw)) > YAW) return false;
        if (Math.abs(AgentFollow.wrap(head - prev.head)) > HEAD) return false;
        // Predict from the quantized row the receiver actually holds.
        double px = prev.x + prev.vx * dt;
        double pz = prev.z + prev.vz * dt;
        // With a 0.05 blocks/tick prediction over 20 ticks the receiver expects 1 block of travel;
        // the row is skipped only if the true position is within the band tolerance of that.
        return Math.hypot(px - x, pz - z) <= tolerance(distance);
    }

    /** Remember a row just sent to this observer, quantized the way the
     * receiver decodes it: position in 1/16 blocks relative to the origin,
     * velocity in 1/200 blocks/tick, angles as byte angles. */
    public static void sent(Row prev, long now, float ox, float oz,
            double x, double y, double z, double vx, double vz,
            float yaw, float head, int flags) {
        // Position is kept relative to the origin, so the 16-bit range covers 2048 blocks either
        // side of ox and oz.
        prev.x = ox + q16((x - ox) * 16) / 16.0;
        prev.z = oz + q16((z - oz) * 16) / 16.0;
        // Height is quantized absolutely, so values beyond about ±2048 blocks saturate.
        prev.y = q16(y * 16) / 16.0;
        prev.vx = MassNet.Frame.vel(vx) * (1.0 / 200);
        prev.vz = MassNet.Frame.vel(vz) * (1.0 / 200);
        // Yaw is wrapped into an unsigned byte: 359° gives 255 and is stored as about 358.6°.
        prev.yaw = (Math.round((yaw / 360f) * 256f) & 0xff) / 256f * 360f;
        // Head yaw is clamped to a signed byte instead of wrapped, so stored values stay within
        // about ±178.6°.
        prev.head = (byte) Math.max(-127, Math.min(127, Math.round((head / 360f) * 256f))) / 256f * 360f;
        prev.flags = flags;
        prev.at = now;
    }

    /** Position tolerance for an observer at {@code distance}. */
    public static double tolerance(double distance) {
        // Boundaries are exclusive: exactly 40 uses TOL_MID and exactly 96 uses TOL_FAR.
        return distance < 40 ? TOL_NEAR : distance < 96 ? TOL_MID : TOL_FAR;
    }

    /** Round and clamp to the signed-short range. */
    static int q16(double blocks) {
        // Out-of-range values saturate instead of wrapping, so a far row's prediction error shows
        // up as drift and forces a resend.
        return (int) Math.max(-32768, Math.min(32767, Math.round(blocks)));
    }
}
