package com.syrobex.murimcraft.combat.motion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Pure geometry for weapon-held real-space strikes. The swing is an
 * arm sweep: one or more fixed-length segments from a shoulder pivot,
 * checked against an inflated AABB.
 */
public final class WeaponSweep {

    public enum Kind {
        ARC,       // horizontal fan around the yaw centreline
        THRUST,    // straight stab down the look line
        PALM,      // forward palm push — a single full-reach ray
        ARC_V      // vertical fan around the look direction
    }

    /** Arc sampling: at most 15° between neighbouring rays. */
    public static final double STEP_DEGREES = 15.0;
    /** Shoulder sits 0.35 below the eye and 0.3 to the arm's side. */
    public static final double SHOULDER_DROP = 0.35;
    public static final double SHOULDER_SIDE = 0.3;
    /** A thrust's tip starts this far out from the pivot. */
    public static final double THRUST_START = 0.5;

    public record Segment(Vec3 a, Vec3 b) {}

    private WeaponSweep() {}

    /** Look direction for the given yaw and pitch. */
    public static Vec3 direction(float yaw, float pitch) {
        return Vec3.directionFromRotation(pitch, yaw);
    }

    /** Shoulder pivot: dropped below the eye and shifted to the chosen arm's side. */
    public static Vec3 pivot(Vec3 eye, float yaw, boolean leftArm) {
        // Sideways unit vector from yaw alone, so the shoulder offset stays level whatever the
        // pitch.
        Vec3 right = direction(yaw + 90f, 0f);
        return eye.add(0, -SHOULDER_DROP, 0)
                .add(right.scale(leftArm ? -SHOULDER_SIDE : SHOULDER_SIDE));
    }

    /**
     * Blade segments for the sweep between animation fractions f0..f1,
     * angles measured from the cast direction. ARC/ARC_V sweep f0→f1
     * across [arcFrom, arcTo] degrees; THRUST extends from minReach
     * to the tip depth reached at f1 along the centreline; PALM ignores
     * the fractions and casts the whole ray forward.
     */
    public static List<Segment> segments(Kind kind, Vec3 pivot, float yaw, float pitch,
                                         double reach, double minReach,
                                         double arcFrom, double arcTo,
                                         double f0, double f1) {
        List<Segment> out = new ArrayList<>();
        // Out-of-range fractions are pulled into 0..1 and f1 is kept at or after f0, so a reversed
        // window collapses to the single instant f0 rather than sweeping backwards.
        f0 = Math.clamp(f0, 0.0, 1.0);
        f1 = Math.clamp(f1, f0, 1.0);
        switch (kind) {
            case ARC -> {
                double a0 = arcFrom + (arcTo - arcFrom) * f0;
                double a1 = arcFrom + (arcTo - arcFrom) * f1;
                // One ray per started 15° of swept angle, at least one; a 40° slice gives n = 3
                // and four rays at 0, 13.3, 26.7 and 40°. A zero-width slice still casts two
                // identical rays.
                int n = Math.max(1, (int) Math.ceil(Math.abs(a1 - a0) / STEP_DEGREES));
                // The loop is inclusive so both edges of the slice are sampled; neighbouring
                // windows therefore share an edge ray.
                for (int i = 0; i <= n; i++) {
                    double a = a0 + (a1 - a0) * i / n;
                    out.add(new Segment(pivot,
                            pivot.add(direction((float) (yaw + a), pitch).scale(reach))));
                }
            }
            case ARC_V -> {
                double a0 = arcFrom + (arcTo - arcFrom) * f0;
                double a1 = arcFrom + (arcTo - arcFrom) * f1;
                int n = Math.max(1, (int) Math.ceil(Math.abs(a1 - a0) / STEP_DEGREES));
                for (int i = 0; i <= n; i++) {
                    double a = a0 + (a1 - a0) * i / n;
                    // Positive angles lift the blade, since pitch grows downward; the result is
                    // held to ±90 so a wide vertical fan cannot wrap past straight up or down.
                    float p = (float) Math.clamp(pitch - a, -90, 90);
                    out.add(new Segment(pivot,
                            pivot.add(direction(yaw, p).scale(reach))));
                }
            }
            case THRUST -> {
                // The tip grows linearly with f1 from THRUST_START to full reach; with reach 3, f1
                // = 0.5 puts it at 1.75. f0 plays no part.
                double tip = THRUST_START + (reach - THRUST_START) * f1;
                // A negative minReach is treated as the pivot itself.
                double from = Math.max(0.0, minReach);
                // Early in the thrust the tip may not yet pass minReach; then no segment is
                // produced and the list is empty.
                if (tip > from) {
                    Vec3 d = direction(yaw, pitch);
                    out.add(new Segment(pivot.add(d.scale(from)),
                            pivot.add(d.scale(tip))));
                }
            }
            case PALM -> {
                Vec3 d = direction(yaw, pitch);
                out.add(new Segment(pivot, pivot.add(d.scale(reach))));
            }
        }
        return out;
    }

    /** Any segment comes within `radius` of the (inflated) box. */
    public static boolean hits(AABB box, double radius, List<Segment> segments) {
        // A negative radius is treated as zero. Inflating the box by the blade radius lets a thin
        // segment test stand in for a thick blade.
        AABB fat = box.inflate(Math.max(0.0, radius));
        for (Segment s : segments) {
            // Endpoint checks catch a segment lying wholly inside the box, which clip alone does
            // not report.
            if (fat.contains(s.a()) || fat.contains(s.b())
                    || fat.clip(s.a(), s.b()).isPresent()) return true;
        }
        return false;
    }

    /** Broad-phase box around a segment set, blade radius included. */
    public static AABB bounds(List<Segment> segments, double radius) {
        AABB out = null;
        for (Segment s : segments) {
            AABB b = new AABB(s.a(), s.b());
            out = out == null ? b : out.minmax(b);
        }
        // With no segments this returns a zero-size box at the world origin rather than null.
        return out == null ? new AABB(Vec3.ZERO, Vec3.ZERO)
                : out.inflate(Math.max(0.0, radius));
    }

    /** Closest segment point to the box centre; the centre itself when there are no segments. */
    public static Vec3 contact(AABB box, List<Segment> segments) {
        Vec3 c = box.getCenter();
        Vec3 best = c;
        double bestD = Double.MAX_VALUE;
        for (Segment s : segments) {
            Vec3 ab = s.b().subtract(s.a());
            double len = ab.lengthSqr();
            // A degenerate segment shorter than about 3e-5 blocks is treated as its start point to
            // avoid dividing by zero.
            double t = len < 1e-9 ? 0.0
                    : Math.clamp(c.subtract(s.a()).dot(ab) / len, 0.0, 1.0);
            Vec3 p = s.a().add(ab.scale(t));
            double d = p.distanceToSqr(c);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }
}
