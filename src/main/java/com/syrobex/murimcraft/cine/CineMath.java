package com.syrobex.murimcraft.cine;

import com.syrobex.murimcraft.data.Cutscene;

import java.util.List;

/**
 * Pure math behind the cinematic camera, with no world access. A {@link Cutscene.Shot}'s
 * camera is authored in the cutscene's own frame, with the caster at the origin;
 * {@link #view} turns one instant of it into a real camera by eased interpolation and by
 * rotating that frame onto the caster's yaw.
 */
public final class CineMath {
    private CineMath() {}

    /** Rotates a cutscene-frame offset onto a caster at the origin facing {@code yawDeg}. */
    public static double[] rotate(float yawDeg, double x, double y, double z) {
        // Yaw is in degrees as the caster reports it; sin and cos of the same angle feed both
        // rotated axes.
        double r = Math.toRadians(yawDeg);
        double s = Math.sin(r);
        double c = Math.cos(r);
        // At yaw 0 this gives (-x, y, z), so the frame's +x lands on world -x; at yaw 90 an offset
        // (0, 0, 1) lands on (-1, 0, 0).
        return new double[]{-c * x - s * z, y, -s * x + c * z};
    }

    /** Eases {@code t}, clamped to [0, 1]. */
    public static float ease(Cutscene.Ease ease, float t) {
        // Clamping first keeps every curve inside [0, 1] even when the tick is before or past the
        // shot.
        t = Math.clamp(t, 0f, 1f);
        return switch (ease) {
            case LINEAR -> t;
            case IN -> t * t * t;
            case OUT -> 1f - (1f - t) * (1f - t) * (1f - t);
            // Both halves meet at t = 0.5 with value 0.5: 4·0.125 = 0.5 and 1 - 1³/2 = 0.5.
            case IN_OUT -> t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
        };
    }

    /** A camera pose in the world frame. */
    public record View(double x, double y, double z, float yaw, float pitch, float roll, float fov) {
        public View lerp(View o, float t) {
            // Yaw takes the short way round while pitch and roll are lerped straight, so they can
            // pass ±180 the long way.
            return new View(x + (o.x - x) * t, y + (o.y - y) * t, z + (o.z - z) * t,
                    lerpAngle(t, yaw, o.yaw), pitch + (o.pitch - pitch) * t,
                    roll + (o.roll - roll) * t, fov + (o.fov - fov) * t);
        }
    }

    /**
     * The camera for {@code shot} at absolute cutscene tick {@code t}, with positions
     * rotated by {@code anchorYaw} relative to the anchor.
     */
    public static View view(Cutscene.Shot shot, float t, float anchorYaw) {
        Cutscene.Camera cam = shot.camera();
        Cutscene.Pose from = cam.start();
        // With no end pose the camera holds the start pose, and p only matters for the orbit
        // angle, which is then constant.
        Cutscene.Pose to = cam.end().orElse(from);
        // The span is at least 1 tick, so a zero-length shot never divides by zero. A shot over
        // ticks 10 to 30 at tick 20 gives 0.5 before easing.
        float p = ease(cam.ease(), (t - shot.from()) / Math.max(1, shot.to() - shot.from()));

        double lx;
        // Height is lerped linearly in both modes; orbit only bends the horizontal plane.
        double ly = from.offset().get(1) + (to.offset().get(1) - from.offset().get(1)) * p;
        double lz;
        if (cam.mode() == Cutscene.Mode.ORBIT) {
            double r0 = Math.hypot(from.offset().get(0), from.offset().get(2));
            double r1 = Math.hypot(to.offset().get(0), to.offset().get(2));
            // The angle is measured from +z towards +x, so it is atan2(x, z), and sin and cos
            // below are swapped to match.
            double angle = Math.toRadians(lerpAngle(p,
                    (float) Math.toDegrees(Math.atan2(from.offset().get(0), from.offset().get(2))),
                    (float) Math.toDegrees(Math.atan2(to.offset().get(0), to.offset().get(2)))));
            // Radius and angle are lerped apart, so an orbit from radius 2 to 4 sweeps a spiral
            // rather than a chord.
            double radius = r0 + (r1 - r0) * p;
            lx = radius * Math.sin(angle);
            lz = radius * Math.cos(angle);
        } else {
            lx = from.offset().get(0) + (to.offset().get(0) - from.offset().get(0)) * p;
            lz = from.offset().get(2) + (to.offset().get(2) - from.offset().get(2)) * p;
        }

        double[] world = rotate(anchorYaw, lx, ly, lz);
        float yaw, pitch;
        if (cam.lookAt().isPresent()) {
            // Point straight at the authored target, then bring it into the world frame.
            List<Float> target = cam.lookAt().get();
            // The direction is taken in the cutscene frame from the unrotated local camera
            // position, then rotated like the position.
            double[] dir = rotate(anchorYaw, target.get(0) - lx, target.get(1) - ly, target.get(2) - lz);
            // Yaw is derived from the rotated direction alone, so the anchor yaw is already in it
            // and is not added again.
            yaw = (float) Math.toDegrees(Math.atan2(-dir[0], dir[2]));
            // Looking up gives a negative pitch, so the elevation angle is negated.
            pitch = (float) -Math.toDegrees(Math.atan2(dir[1], Math.hypot(dir[0], dir[2])));
        } else {
            // Without a target the authored yaw is relative to the caster and is offset by the
            // anchor yaw.
            yaw = anchorYaw + lerpAngle(p, from.yaw(), to.yaw());
            pitch = from.pitch() + (to.pitch() - from.pitch()) * p;
        }
        return new View(world[0], world[1], world[2], yaw, pitch,
                from.roll() + (to.roll() - from.roll()) * p,
                from.fov() + (to.fov() - from.fov()) * p);
    }

    /** The eased 0–1 progress of {@code shot} at tick {@code t}, as used by {@link #view}. */
    public static float progress(Cutscene.Shot shot, float t) {
        // This must match the progress computed in view so cues and camera line up.
        return ease(shot.camera().ease(), (t - shot.from()) / Math.max(1, shot.to() - shot.from()));
    }

    /** Interpolates angles the short way round, so turning 350° → 10° passes through 0°. */
    public static float lerpAngle(float t, float a, float b) {
        // The difference is brought into [-180, 180). For 350 → 10: (-340 % 360 + 540) % 360 - 180
        // = 20.
        float d = (((b - a) % 360f) + 540f) % 360f - 180f;
        return a + d * t;
    }

    /**
     * Whether an incoming hit interrupts a cast: any positive hit from an attacker whose
     * realm plus {@code gap} exceeds the caster's realm.
     *
     * @param attackerRealm {@link Integer#MIN_VALUE} when the attacker has no realm, in
     *                      which case any hit of at least 1 interrupts
     */
    public static boolean interrupts(int casterRealm, int attackerRealm, float amount, int gap) {
        // A realmless attacker bypasses the realm check; only the hit size counts.
        if (attackerRealm == Integer.MIN_VALUE) {
            return amount >= 1f;
        }
        if (amount <= 0f) {
            return false;
        }
        // Negative realms count as 0. With caster 3, attacker 1 and gap 3, 3 < 4 interrupts; with
        // gap 2 it does not.
        return Math.max(casterRealm, 0) < Math.max(attackerRealm, 0) + gap;
    }
}
